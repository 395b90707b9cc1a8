/*
 * macOS locations for Herd: interpreter data under the user's Application Support folder, Xdebug
 * builds inside the app bundle, and a main launcher named "php".
 */
package com.jetbrains.php.config.interpreters.herd

import com.intellij.openapi.components.Service
import com.jetbrains.php.config.interpreters.PhpInterpreter
import java.nio.file.Path

@Service(Service.Level.APP)
class PhpMacosHerdInterpretersManager private constructor() : PhpHerdInterpretersManager() {
    override val herdDirectory = "${System.getProperty("user.home")}/Library/Application Support/Herd"

    override val herdXdebugDirectory = "/Applications/Herd.app/Contents/Resources/xdebug"
    override val mainInterpreterName: String = "php"
    /**
     * Accepts "php" and names like "php84", and rejects "php8", "php841" or "php-fpm".
     */
    override fun isValidPhpBinary(path: Path) = path.fileName.toString().matches("^php(\\d{2})?$".toRegex())

    override fun isLaravelHerdInterpreter(interpreter: PhpInterpreter): Boolean = interpreter.homePath?.startsWith(herdDirectory) == true
}
