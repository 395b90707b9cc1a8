// Stand-in for the platform's rd LogLevel: how severe a log message is.
package com.jetbrains.rd.util

enum class LogLevel { Trace, Debug, Info, Warn, Error, Fatal }
