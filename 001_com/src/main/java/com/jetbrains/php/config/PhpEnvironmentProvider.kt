/*
 * Registers one environment key for the Composer install step, mapped to a supplier of its
 * localized description, and marks no key as required for any project.
 */
package com.jetbrains.php.config

import com.intellij.ide.environment.EnvironmentKey
import com.intellij.ide.environment.EnvironmentKeyProvider
import com.intellij.openapi.project.Project
import com.jetbrains.php.PhpBundle
import org.jetbrains.annotations.Nls
import java.util.function.Supplier

class PhpEnvironmentProvider : EnvironmentKeyProvider {
  object Keys {
    val COMPOSER_INSTALL_KEY: EnvironmentKey = EnvironmentKey.create("php.run.composer.install")
  }

  override val knownKeys: Map<EnvironmentKey, Supplier<@Nls String>> = mapOf(
    Keys.COMPOSER_INSTALL_KEY to PhpBundle.messagePointer("environment.key.description.run.composer.install")
  )

  /**
   * Empty for every project, so the key is only listed among the known keys.
   */
  override suspend fun getRequiredKeys(project: Project): List<EnvironmentKey> = emptyList()
}
