// Stand-in for the platform's IScheduler: runs queued actions on its thread(s).
package com.jetbrains.rd.util.reactive

interface IScheduler {
  val isActive: Boolean

  fun queue(action: () -> Unit)

  fun flush() {}
}
