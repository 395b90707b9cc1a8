/*
 * Reads an environment value that decides whether composer install runs silently, blocking the
 * caller until the environment service is fetched asynchronously.
 */
@file:JvmName("PhpComposerUtil")

package com.jetbrains.php.composer.json

import com.intellij.ide.environment.EnvironmentService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.progress.runBlockingCancellable
import com.jetbrains.php.config.PhpEnvironmentProvider

fun shouldRunComposerInstallSilently(): Boolean = runBlockingCancellable {
    // A missing key defaults to "false"; toBoolean gives true only for "true", ignoring case.
    ApplicationManager.getApplication().serviceAsync<EnvironmentService>().getEnvironmentValue(PhpEnvironmentProvider.Keys.COMPOSER_INSTALL_KEY, "false").toBoolean()
}
