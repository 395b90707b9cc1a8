/*
 * Runnable opening the zero-configuration debugging help topic; JvmName fixes the Java facade
 * name.
 */
@file:JvmName("PhpRemoteDebugRunConfigurationPanelKt")

package com.jetbrains.php.run.remoteDebug

import com.intellij.openapi.help.HelpManager

internal val OPEN_ZERO_CONFIGURATION_TUTORIAL = Runnable {
  HelpManager.getInstance().invokeHelp("php.debugging.zero_configuration")
}
