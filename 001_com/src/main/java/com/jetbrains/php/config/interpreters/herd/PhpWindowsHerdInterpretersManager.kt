/*
 * Supplies the Windows paths and binary checks for Herd PHP interpreters to the shared Herd base
 * class. Herd config sits under the user's home directory and Xdebug under Program Files. All
 * paths use forward slashes, so prefix checks work on Windows.
 */
package com.jetbrains.php.config.interpreters.herd

import com.intellij.openapi.components.Service
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.php.config.interpreters.PhpInterpreter
import java.nio.file.Path

@Service(Service.Level.APP)
class PhpWindowsHerdInterpretersManager private constructor() : PhpHerdInterpretersManager() {
  override val mainInterpreterName: String = "php.bat"
  override val herdDirectory: String = FileUtil.toSystemIndependentName(System.getProperty("user.home"))+"/.config/herd"
  override val herdXdebugDirectory: String = FileUtil.toSystemIndependentName(System.getenv("ProgramFiles"))+"/Herd/resources/app.asar.unpacked/resources/bin/xdebug"

  override fun isValidPhpBinary(path: Path): Boolean {
    // Matches "php.bat" and "php83.bat", but not "php8.bat" or "php.exe".
    return path.fileName.toString().matches(Regex("^php(\\d{2})?\\.bat$"))
  }

  override fun isLaravelHerdInterpreter(interpreter: PhpInterpreter): Boolean {
    val homePath = interpreter.getHomePath();
    // The home path is changed to forward slashes first so it compares with herdDirectory in the
    // same form.
    return homePath != null && FileUtil.toSystemIndependentName(homePath).startsWith(herdDirectory)
  }
}
