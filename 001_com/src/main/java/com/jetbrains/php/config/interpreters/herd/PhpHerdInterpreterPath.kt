/*
 * Turns a Herd PHP launcher file into a configured PhpInterpreter. createPhpInterpreter reads a
 * two-digit version from the file name and builds a display name such as "PHP 8.4", made unique
 * against the project's interpreters. It then sets the home path and points the debugger extension
 * at a platform-specific Xdebug file in the manager's Xdebug directory. The version getter is open
 * so subclasses can derive the version another way.
 */
package com.jetbrains.php.config.interpreters.herd

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.config.interpreters.PhpInterpreter
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl
import com.jetbrains.php.config.interpreters.PhpSdkType
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor
import java.nio.file.Path

open class PhpHerdInterpreterPath(name: String, file: VirtualFile) : PhpSdkType.PhpInterpreterPath(name, file) {
    override fun createPhpInterpreter(project: Project?): PhpInterpreter {
        val version = version // 84, ...
        return PhpInterpreter().apply {
            setName(PhpNamedCloneableItemsListEditor.suggestUniqueName("PHP ${version.toDotSeparatedVersion()}",
                PhpInterpretersManagerImpl.getInstance(project)::findInterpreter))
            setHomePath(file.presentableUrl)
            debuggerExtension = buildDebuggerExtensionPath(version)
        }
    }

    protected open val version: String
        get() = if (SystemInfo.isWindows) name.substringAfter("php").substringBefore(".bat") else name.substringAfter("php")

    /**
     * On Windows this gives ".../xdebug-8.4.dll", with separators normalized by Path.of. Elsewhere
     * it keeps the undotted version plus the CPU suffix, for example ".../xdebug-84-arm64.so".
     */
    fun buildDebuggerExtensionPath(version: String) = if (SystemInfo.isWindows) Path.of(
        "${PhpHerdInterpretersManager.getInstance().herdXdebugDirectory}/xdebug-${version.toDotSeparatedVersion()}.dll").toString() else
        "${PhpHerdInterpretersManager.getInstance().herdXdebugDirectory}/xdebug-${version}-${architecture}.so"
}
