/*
 * Tests the pair-programming backend: which classes its descriptor lets the host create, the
 * permissions popup, tracking of each client's active document, quick documentation reaching
 * guests, and colour buckets. Most tests open a project in a temporary folder and register a guest
 * application session under the client id "guest-1". They then reach that guest's project session
 * and its protocol model, which is created once per session and reused on later reads.
 */
package com.intellij.cwm.plugin

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.following.quickDoc.BackendQuickDocHost
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.statistics.CwmHostBalloonIdsHolder
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.cwm.plugin.users.BackendCWMUserActiveDocumentUpdate
import com.intellij.cwm.plugin.users.BackendCWMUserFileClosedUpdate
import com.intellij.cwm.plugin.users.BackendUserPermissionsPopupStep
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.permissions.PermissionModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class PairProgrammingBackendTest {
  private fun openWithGuest(folder: Path): Pair<Project, ClientAppSession> {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    val guest = ClientAppSession(ClientId("guest-1"), ClientKind.GUEST)
    // Registering with the sessions manager makes the guest findable by code that looks sessions
    // up there.
    ClientSessionsManager.getInstance().registerSession(guest)
    return project to guest
  }

  @Test
  fun descriptorRegistersWhatTheHostCreates(@TempDir folder: Path) {
    PluginTestUtil.startApplication()
    val created = PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("010_plugin"), PluginTestUtil.openProject(folder))
    // its packed string table ships empty, so its class set-up fails and the host cannot create it
    assertNull(created.remove("com.intellij.cwm.plugin.toolWindow.BackendToolwindowUnsupportedNotificationTracker"))
    // Exactly these three must remain after the removal above; any extra or missing class fails
    // the set comparison.
    assertEquals(setOf(CwmSharedPermissionManager::class.java.name, BackendQuickDocHost::class.java.name, CwmHostBalloonIdsHolder::class.java.name),
                 created.keys)
    created.forEach { (name, instance) -> assertNotNull(instance, name) }
    // The holder's balloon ids must be the DisplayId values in declaration order.
    assertEquals(CWMHostNotifications.DisplayId.entries.map { it.value }, (created[CwmHostBalloonIdsHolder::class.java.name] as CwmHostBalloonIdsHolder).getBalloonIds())
  }

  @Test
  fun choosingAModeInThePermissionsPopupAppliesIt(@TempDir folder: Path) {
    val (project, guest) = openWithGuest(folder)
    val session = guest.getProjectSession(project)
    val manager = CwmSharedPermissionManager.getInstance(project)
    // A guest with no stored model gets the read-only default with no excluded files.
    assertEquals(PermissionModel(PermissionsMode.READ_ONLY, emptyList()), manager.getClientPermissionModel(session))
    val current = PermissionModel(PermissionsMode.READ_ONLY, listOf("secret.txt"))
    val step = BackendUserPermissionsPopupStep(current, project, session, AnActionEvent(project), "Access", PermissionsMode.entries)
    // onChosen returns null and stores the chosen mode, keeping the excluded files of the model
    // the step was built with.
    assertNull(step.onChosen(PermissionsMode.EDIT_FILES, true))
    assertEquals(PermissionModel(PermissionsMode.EDIT_FILES, listOf("secret.txt")), manager.getClientPermissionModel(session))
  }

  @Test
  fun focusUpdatesTrackTheDocumentEachClientHasActive(@TempDir folder: Path) {
    val (project, guest) = openWithGuest(folder)
    val model = guest.getProjectSession(project).protocolModel.cwmActiveClientsModel
    val document = DocumentImpl("text")
    val clientId = ClientId("guest-2")

    BackendCWMUserActiveDocumentUpdate(clientId, document).run()
    // The update for a document that has no synchronizer in the guest's BackendDocumentHost leaves
    // no entry for the client.
    assertNull(model.activeClients[clientId.value], "a document the client does not have is no active one")

    // getOrCreateSynchronizer shares the document under a new id, and the same update run again
    // then records that id as the client's active document.
    val shared = BackendDocumentHost.getInstance(guest).getOrCreateSynchronizer(document)
    BackendCWMUserActiveDocumentUpdate(clientId, document).run()
    assertEquals(shared.documentId, model.activeClients[clientId.value])

    // Closing the file removes the client's entry again.
    BackendCWMUserFileClosedUpdate(clientId).run()
    assertNull(model.activeClients[clientId.value])
  }

  @Test
  fun quickDocumentationReachesTheGuests(@TempDir folder: Path) {
    val (project, guest) = openWithGuest(folder)
    val host = project.getService(BackendQuickDocHost::class.java)
    val model = guest.getProjectSession(project).protocolModel.getOrCreateExtension(BackendQuickDocHost.QuickDocModel::class) { BackendQuickDocHost.QuickDocModel() }
    // The binder runs on a coroutine, so the binding may not exist yet. The loop keeps setting the
    // value every 10 ms, for up to 5 seconds, until it shows in the guest's model.
    val deadline = System.currentTimeMillis() + 5000
    while (model.documentation.value == null && System.currentTimeMillis() < deadline) {
      host.documentation.value = "doc of foo()"
      Thread.sleep(10)
    }
    assertEquals("doc of foo()", model.documentation.value)
  }

  @Test
  fun colourBucketsAreSharedOutWithoutClashes() {
    // Worked example: if "alice" hashes to bucket p, taking p moves her to (p+1) % 8, so p = 7
    // gives 0. With all eight buckets taken, no free one is found and p itself is returned.
    val preferred = CodeWithMeColors.calculateColorBucketForUser("alice", emptyList())
    val next = CodeWithMeColors.calculateColorBucketForUser("alice", listOf(preferred))
    assert(next != preferred)
    assertEquals((preferred + 1) % 8, next)
    assertEquals(preferred, CodeWithMeColors.calculateColorBucketForUser("alice", (0 until 8).toList()), "all taken: the hashed one is shared")
  }
}
