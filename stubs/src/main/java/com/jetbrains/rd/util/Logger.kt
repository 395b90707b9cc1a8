// Stand-in for the platform's rd Logger: the framework's own logging interface, with level helpers.
package com.jetbrains.rd.util

interface Logger {
  fun log(level: LogLevel, message: Any?, throwable: Throwable?)

  fun isEnabled(level: LogLevel): Boolean
}

fun Logger.error(message: Any?, throwable: Throwable? = null) = log(LogLevel.Error, message, throwable)

fun Logger.warn(message: Any?, throwable: Throwable? = null) = log(LogLevel.Warn, message, throwable)
