/*
 * Holds platform knowledge of where Herd keeps its interpreters and Xdebug builds. getInstance
 * returns the Windows application service on Windows and the macOS one on every other OS.
 * Subclasses supply the directories, the main interpreter name and the binary check. The shared
 * checks treat a file as Herd's when its path starts with herdDirectory, and as the main launcher
 * when its path also ends with mainInterpreterName.
 */
package com.jetbrains.php.config.interpreters.herd

import com.intellij.openapi.components.service
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.config.interpreters.PhpInterpreter
import java.nio.file.Path
import kotlin.jvm.JvmStatic

sealed class PhpHerdInterpretersManager {
    companion object {
        @JvmStatic
        fun getInstance(): PhpHerdInterpretersManager {
            return if (SystemInfo.isWindows) service<PhpWindowsHerdInterpretersManager>() else service<PhpMacosHerdInterpretersManager>()
        }
    }

    /**
     * Contains Herd interpreters (e.g. php83, php84 etc...) and additional information such Xdebug etc...
     */
    abstract val herdDirectory: String
    abstract val herdXdebugDirectory: String
    abstract val mainInterpreterName: String

    abstract fun isValidPhpBinary(path: Path): Boolean
    abstract fun isLaravelHerdInterpreter(interpreter: PhpInterpreter): Boolean
    fun isLaravelHerdInterpreter(file: VirtualFile) = file.path.startsWith(herdDirectory)
    /**
     * A null homePath counts as not main, because null == true is false.
     */
    fun isMainLaravelHerdInterpreter(interpreter: PhpInterpreter) = isLaravelHerdInterpreter(interpreter) && interpreter.homePath?.endsWith(mainInterpreterName) == true
    fun isMainLaravelHerdInterpreter(file: VirtualFile) = isLaravelHerdInterpreter(file) && file.path.endsWith(mainInterpreterName)
}
