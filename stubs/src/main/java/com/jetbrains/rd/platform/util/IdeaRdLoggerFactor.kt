// Stand-in for the platform's IdeaRdLoggerFactor: the rd framework's loggers, writing through the IDE's Logger.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.Logger

object IdeaRdLoggerFactor : ILoggerFactory {
  override fun getLogger(category: String): Logger {
    val ideLogger = com.intellij.openapi.diagnostic.Logger.getInstance(category)
    return object : Logger {
      override fun log(level: LogLevel, message: Any?, throwable: Throwable?) {
        val text = message?.toString() ?: ""
        when (level) {
          LogLevel.Error, LogLevel.Fatal -> ideLogger.error(text, throwable)
          LogLevel.Warn -> ideLogger.warn(text, throwable)
          LogLevel.Info -> ideLogger.info(text, throwable)
          else -> ideLogger.debug(text, throwable)
        }
      }

      override fun isEnabled(level: LogLevel): Boolean = level >= LogLevel.Info || ideLogger.isDebugEnabled
    }
  }
}
