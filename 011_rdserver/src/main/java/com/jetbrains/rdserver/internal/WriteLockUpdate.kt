/*
 * A queued update that sends the write lock holders collected by a WriteLocksListener to the
 * client through the session's protocol model. It then empties the listener's collections, so each
 * run reports only the holders gathered since the previous run.
 */
package com.jetbrains.rdserver.internal

import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.WriteLockInfo
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.getProtocolModel

class WriteLockUpdate(private val monitor: BackendWriteLocksMonitor,
                      private val listener: WriteLocksListener): Update("""
.?  InToLn						ԉ8LF4??	ԅĈ																			̛dFK!ҬсGtFM+կ,LOSA.ȡF
""")  {
  override fun run() {
    // Once the monitor's lifetime has ended, nothing is sent and the collections are left as they
    // are.
    if (monitor.serviceLifetime.isNotAlive) return

    // Report the collected write lock holders to the client, then start a new batch
    getProtocolModel(monitor.session).writeLockAcquired.fire(WriteLockInfo(listener.uniqueHoldersMap.values.toList(), listener.holdersSequence))
    listener.uniqueHoldersMap.clear()
    listener.holdersSequence.clear()
  }
}
