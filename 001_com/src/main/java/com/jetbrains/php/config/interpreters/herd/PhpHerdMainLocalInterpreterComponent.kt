/*
 * Settings component for the main Herd interpreter. After PHP info is reloaded, it rewrites the
 * version part of the Xdebug path in the debugger field to match the version the reloaded info
 * reports. It uses the dotted form on Windows and the two-digit form elsewhere, matching the file
 * names built by PhpHerdInterpreterPath.
 */
package com.jetbrains.php.config.interpreters.herd

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.php.config.interpreters.PhpLocalInterpreterComponent
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData

class PhpHerdMainLocalInterpreterComponent(
    project: Project,
    data: PhpSdkAdditionalData,
    interpreterName: String,
) : PhpLocalInterpreterComponent(project, data, interpreterName) {
    override fun resetPhpInfo() {
        super.resetPhpInfo()
        // The text field is a Swing component, so it is updated on the event thread. invokeAndWait
        // makes resetPhpInfo return only after the field has changed. When no info was loaded, the
        // field is left alone.
        ApplicationManager.getApplication().invokeAndWait {
            myLastLoadedInfo?.let {
                updateDebuggerExtension(it.shortVersion)
            }
        }
    }

    private fun updateDebuggerExtension(phpShortVersion: String) {
        val (debuggerRegex, debuggerReplacement) = getDebuggerRegexAndReplacement(phpShortVersion)
        myDebuggerExtensionTextField.text = myDebuggerExtensionTextField.text.replace(debuggerRegex, debuggerReplacement)
    }

    private fun getDebuggerRegexAndReplacement(phpShortVersion: String): Pair<Regex, String> {
        return if (SystemInfo.isWindows) {
            // For short version "8.4.1" the replacement is "xdebug-8.4", so "xdebug-8.3.dll"
            // becomes "xdebug-8.4.dll".
            val debuggerRegex = "xdebug-\\d\\.\\d".toRegex()
            val debuggerReplacement = "xdebug-${phpShortVersion.substringBeforeLast(".")}"

            debuggerRegex to debuggerReplacement
        } else {
            // For "8.4.1", dropping the last part and joining gives "84", so "xdebug-83-arm64.so"
            // becomes "xdebug-84-arm64.so".
            val debuggerRegex = "xdebug-\\d{2}".toRegex()
            val debuggerReplacement = "xdebug-${phpShortVersion.split(".").dropLast(1).joinToString("")}"

            debuggerRegex to debuggerReplacement
        }
    }
}
