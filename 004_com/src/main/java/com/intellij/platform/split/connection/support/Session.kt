package com.intellij.platform.split.connection.support

import java.util.concurrent.CopyOnWriteArrayList

/** A session over a connection; it keeps the time windows measured on it. */
class Session(val name: String) {
  val windows: MutableList<LongRange> = CopyOnWriteArrayList()

  fun measureWindow(from: Long, to: Long) {
    // A zero-length window (from == to) is allowed; from > to throws IllegalArgumentException.
    require(from <= to) { "window $from..$to" }
    windows.add(from..to)
  }
}
