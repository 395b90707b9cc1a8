/*
 * Checks that a write locks monitor sends its session's client one report for a batch of write
 * actions run in one EDT task. The report lists the runnables' classes in order and the distinct
 * holders. The test also checks that no report is sent once the monitor is disposed.
 */
package com.jetbrains.rdserver.internal

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.rd.ide.model.WriteLockInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.getProtocolModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class WriteLocksMonitorTest {
  /**
   * Two distinct classes let the report be checked by class name.
   */
  private class Edit : Runnable { override fun run() {} }
  private class Save : Runnable { override fun run() {} }

  @Test
  fun clientIsToldWhoHeldTheWriteLockOncePerBatch(@TempDir folder: Path) {
    val application = PluginTestUtil.startApplication()
    val session = ClientSessionsManager.getProjectSessions(PluginTestUtil.openProject(folder), ClientKind.LOCAL).single()
    val reports = mutableListOf<WriteLockInfo>()
    // Each report's sequence is copied, so later changes to the received object cannot alter what
    // the test checks.
    getProtocolModel(session).writeLockAcquired.advise(Lifetime.Eternal) { reports += it.copy(sequence = it.sequence.toList()) }
    val monitor = BackendWriteLocksMonitor(session)

    // Three write actions run from two classes inside one EDT task and form one batch.
    application.invokeAndWait { listOf(Edit(), Save(), Edit()).forEach(application::runWriteAction) }
    // An empty task after the batch lets anything the monitor queued on the EDT run before the
    // reports are counted.
    application.invokeAndWait {}
    assertEquals(1, reports.size)
    assertEquals(listOf(Edit::class.java.name, Save::class.java.name, Edit::class.java.name), reports[0].sequence)
    // Three actions ran, but there are only two holders, one for each class.
    assertEquals(2, reports[0].holders.size)

    monitor.dispose()
    application.invokeAndWait { application.runWriteAction(Save()) }
    application.invokeAndWait {}
    assertEquals(1, reports.size, "no report once the monitor is gone")
    ApplicationManager.getApplication().dispose()
  }
}
