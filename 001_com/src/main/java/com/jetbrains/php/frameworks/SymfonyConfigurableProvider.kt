/*
 * Supplies the Symfony entry for the frameworks settings. Each call builds a new
 * FrameworkConfigurable bound to the Symfony plugin's id, its own configurable id, the id of that
 * plugin's settings form and the display name that getName also returns.
 */
package com.jetbrains.php.frameworks

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.jetbrains.php.PhpBundle
import org.jetbrains.annotations.Nls

class SymfonyConfigurableProvider : PhpFrameworkConfigurableProvider {
  override fun getName(): @Nls(capitalization = Nls.Capitalization.Title) String = PhpBundle.message("php.framework.symfony.plugin")

  override fun createConfigurable(project: Project): PhpFrameworkConfigurable {
    return FrameworkConfigurable(
      project,
      PluginId.getId("fr.adrienbrault.idea.symfony2plugin"),
      "php.symfony.configurable",
      "Symfony2.SettingsForm",
      PhpBundle.message("php.framework.symfony.plugin"))
  }
}
