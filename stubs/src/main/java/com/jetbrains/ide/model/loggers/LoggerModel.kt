// Stand-in for the platform's LoggerModel: the part of a client's protocol model that receives the backend's errors.
package com.jetbrains.ide.model.loggers

import com.jetbrains.rd.util.reactive.Signal

class LoggerModel {
  val backendErrors: Signal<LogMessageModel> = Signal()
}
