/*
 * Shows one framework plugin's state on a settings page as a single link. The installed and
 * enabled flags are read once, at construction. isBeingUsed and createComponent use these cached
 * values. isModified compares them with the current plugin state, and apply reloads them.
 */
package com.jetbrains.php.frameworks

import com.intellij.ide.DataManager
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle

import javax.swing.JComponent

class FrameworkConfigurable(val project: Project,
                            private val pluginId: PluginId,
                            private val frameworkConfigurableId: String,
                            private val settingsConfigurableId: String,
                            @NlsContexts.ConfigurableName val name: String)
  : PhpFrameworkConfigurable {

  /**
   * A snapshot rather than a live value: a plugin installed or enabled later shows up here only
   * after apply.
   */
  private var myIsInstalled:Boolean = PluginManagerCore.isPluginInstalled(pluginId)
  private var myIsEnabled: Boolean = !PluginManagerCore.isDisabled(pluginId)

  override fun getDisplayName(): String = name

  override fun getId(): String = frameworkConfigurableId

  override fun isBeingUsed(): Boolean {
    return myIsInstalled && myIsEnabled
  }

  override fun createComponent(): JComponent {
      return panel {
          row {
            if(myIsInstalled && myIsEnabled){
              link(PhpBundle.message("php.framework.settings.page")){
                // Settings comes from the data context of the clicked link. Outside a settings
                // dialog it is null and the click does nothing. Otherwise the click jumps to the
                // page registered under settingsConfigurableId.
                val settings = Settings.KEY.getData(DataManager.getInstance().getDataContext(it.source as ActionLink))
                settings?.select(settings.find(settingsConfigurableId))
              }
            }
            else{
              // Example: if the plugin is installed but disabled, the link shows the enable text
              // and only selects the plugin manager page, filtered by name. If it is not
              // installed, the link shows the install text and, once selection completes, also
              // opens the marketplace tab searched by name.
              link(PhpBundle.message(if (myIsInstalled) "php.framework.enable.plugin" else "php.framework.install.plugin")) {
                val settings = Settings.KEY.getData(DataManager.getInstance().getDataContext(it.source as ActionLink))
                val pluginManagerConfigurable = settings?.find("preferences.pluginManager")
                if(pluginManagerConfigurable is PluginManagerConfigurable){
                  val selectResultCallback = settings.select(pluginManagerConfigurable, name)
                  if (!myIsInstalled) {
                    selectResultCallback.doWhenDone { pluginManagerConfigurable.openMarketplaceTab(name) }
                  }
                }
              }
            }
          }
        }
  }

  override fun isModified(): Boolean {
    return myIsInstalled != PluginManagerCore.isPluginInstalled(pluginId) || myIsEnabled != !PluginManagerCore.isDisabled(pluginId)
  }

  override fun apply() {
    myIsInstalled = PluginManagerCore.isPluginInstalled(pluginId)
    myIsEnabled = !PluginManagerCore.isDisabled(pluginId)
  }
}
