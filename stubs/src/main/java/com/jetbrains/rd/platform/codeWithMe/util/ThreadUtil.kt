// Stand-in for the platform's ThreadUtil: ends a worker thread, first by asking, then by interrupting it.
package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  /** Waits [timeoutMs] for the thread to end, interrupts it if it still runs, and waits as long again. */
  fun gracefullyJoinThread(thread: Thread, timeoutMs: Long = 1000) {
    if (thread === Thread.currentThread()) return
    thread.join(timeoutMs)
    if (thread.isAlive) {
      thread.interrupt()
      thread.join(timeoutMs)
    }
  }
}
