/*
 * Once the session's project finishes initializing, registers a WriteLocksListener as an
 * application listener, with this service as its parent disposable, so the listener is removed
 * along with the service.
 */
package com.jetbrains.rdserver.internal

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.startup.StartupManager
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive

class BackendWriteLocksMonitor(val session: ClientProjectSession) : LifetimedService() {
  init {
    StartupManager.getInstance(session.project).runWhenProjectIsInitialized {
      // The startup callback can run after the service lifetime has ended, and registering then
      // would attach a listener to an ended service.
      if (!serviceLifetime.isNotAlive) {
        getApplication().addApplicationListener(WriteLocksListener(this), this)
      }
    }
  }
}
