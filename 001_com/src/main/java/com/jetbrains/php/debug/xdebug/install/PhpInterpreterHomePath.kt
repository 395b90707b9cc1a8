package com.jetbrains.php.debug.xdebug.install

/**
 * The home path of a PHP interpreter, as its settings hold it.
 */
typealias PhpInterpreterHomePath = String
