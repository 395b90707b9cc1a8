package com.jetbrains.rdserver.internal

import com.intellij.openapi.application.ApplicationListener
import com.intellij.util.getApplication
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Collects which code takes the backend's write lock (by the class of its action) and has the monitor's client told of
 * it in batches: one report on the UI thread for all the write actions since the last one.
 */
class WriteLocksListener(private val monitor: BackendWriteLocksMonitor) : ApplicationListener {
  /** Each holder once, with the thread it first held the lock on. */
  val uniqueHoldersMap: MutableMap<String, String> = LinkedHashMap()

  /** The holders in the order they held the lock. */
  val holdersSequence: MutableList<String> = ArrayList()

  private val update = WriteLockUpdate(monitor, this)
  private val queued = AtomicBoolean()

  override fun writeActionStarted(action: Any) {
    val holder = action.javaClass.name
    synchronized(this) {
      uniqueHoldersMap.putIfAbsent(holder, "$holder on ${Thread.currentThread().name}")
      holdersSequence += holder
    }
    // Only the first write action since the last report schedules one. Later ones only add to the
    // lists that this report reads.
    if (queued.compareAndSet(false, true)) {
      getApplication().invokeLater {
        // Cleared before reporting, so a write action that comes during the report schedules the
        // next one instead of being missed.
        queued.set(false)
        synchronized(this) { update.run() }
      }
    }
  }
}
