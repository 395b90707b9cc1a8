/*
 * Checks that a timestamp set holding a guest's status bar timestamp answers a status bar data
 * request with a BackendMockStatusBar bound to that session's project.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rdserver.actions.ActionTimestampSet
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class StatusBarTimestampTest {
  @Test
  fun aClientsStatusBarIsFoundOnTheBackendForItsProject(@TempDir folder: Path) {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    // The guest app session is built directly and never registered with a sessions manager, yet it
    // still yields a project session for the opened project.
    val session = ClientAppSession(ClientId("guest"), ClientKind.GUEST).getProjectSession(project)
    val set = ActionTimestampSet(mapOf(StatusBarTimestamp.NAME.name to StatusBarTimestamp(session, RdFileEditorId(1))))

    // The cast fails the test if getData returns any other kind of status bar.
    val statusBar = set.getData(PlatformDataKeys.STATUS_BAR.name) as BackendMockStatusBar
    assertSame(project, statusBar.project)
    // the file editor is resolved only under a non-zero control flag
    assertNull(statusBar.editor)
  }
}
