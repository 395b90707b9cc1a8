/*
 * Represents Herd's main launcher, whose file name carries no version. On Windows the version is
 * read from the launcher script's text, and elsewhere from the resolved path the launcher points
 * to. The interpreter it creates is named "PHP" plus a uniqueness suffix when needed, while the
 * home path and Xdebug path are set as in the parent class.
 */
package com.jetbrains.php.config.interpreters.herd

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.jetbrains.php.config.interpreters.PhpInterpreter
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor

class PhpHerdMainInterpreterPath(name: String, file: VirtualFile) : PhpHerdInterpreterPath(name, file) {
    override val version: String
        get() {
            if (SystemInfo.isWindows) {
                return if (file.exists()) {
                    // For script text containing "...\bin\php84\php.exe", the text after the last
                    // "bin\php" is "84\php.exe", and cutting before "\php" leaves "84". A missing
                    // file yields "".
                    file.readText().trim().substringAfterLast("bin\\php").substringBefore("\\php")
                } else {
                    ""
                }
            }

            // canonicalPath resolves links, so a launcher resolving to ".../bin/php84" yields
            // "84". Doubled slashes are collapsed so the last "/php" match is not thrown off.
            return (file.canonicalPath ?: file.path).replace("//", "/").substringAfterLast("/php")
        }

    override fun createPhpInterpreter(project: Project?): PhpInterpreter {
        return PhpInterpreter().apply {
            setName(PhpNamedCloneableItemsListEditor.suggestUniqueName("PHP",
                PhpInterpretersManagerImpl.getInstance(project)::findInterpreter))
            setHomePath(file.presentableUrl)
            debuggerExtension = buildDebuggerExtensionPath(version)
        }
    }
}
