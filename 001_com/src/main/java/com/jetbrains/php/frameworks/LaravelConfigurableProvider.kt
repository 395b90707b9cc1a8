/*
 * Supplies the Laravel entry for the frameworks settings. Each call builds a new
 * FrameworkConfigurable tied to the Laravel plugin's id, its own configurable id, the plugin's
 * settings page id and the same display name that getName returns.
 */
package com.jetbrains.php.frameworks

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.jetbrains.php.PhpBundle
import org.jetbrains.annotations.Nls

class LaravelConfigurableProvider : PhpFrameworkConfigurableProvider {

  override fun getName(): @Nls(capitalization = Nls.Capitalization.Title) String = PhpBundle.message("php.framework.laravel.plugin")

  override fun createConfigurable(project: Project): PhpFrameworkConfigurable {
    return FrameworkConfigurable(
      project,
      PluginId.getId("com.laravel_idea.plugin"),
      "php.laravel.configurable",
      "configurable.group.LaravelIdea.Settings",
      PhpBundle.message("php.framework.laravel.plugin"),
    )
  }
}
