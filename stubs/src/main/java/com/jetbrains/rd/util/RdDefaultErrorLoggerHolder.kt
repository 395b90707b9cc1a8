// Stand-in for the platform's RdDefaultErrorLoggerHolder: the logger the framework reports unhandled errors to (the host's log).
package com.jetbrains.rd.util

object RdDefaultErrorLoggerHolder {
  var defaultErrorLogger: Logger = object : Logger {
    private val delegate = com.intellij.openapi.diagnostic.Logger.getInstance("#com.jetbrains.rd")

    override fun log(level: LogLevel, message: Any?, throwable: Throwable?) {
      when {
        level >= LogLevel.Error -> delegate.error(message.toString(), throwable)
        level == LogLevel.Warn -> delegate.warn(message.toString(), throwable)
        else -> delegate.info(message.toString())
      }
    }

    override fun isEnabled(level: LogLevel): Boolean = true
  }
}
