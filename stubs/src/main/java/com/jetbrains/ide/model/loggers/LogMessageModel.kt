// Stand-in for the platform's log message model: an error as a client shows it.
package com.jetbrains.ide.model.loggers

data class LogMessageModel(val message: String, val throwableText: String)
