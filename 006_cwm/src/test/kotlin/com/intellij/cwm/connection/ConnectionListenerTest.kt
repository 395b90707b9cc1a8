/*
 * Checks two things. The module's plugin descriptor leaves the host no classes to create for a
 * project. A connection listener hands both peers' users to the progress dialog under the name the
 * UI shows. The second test waits on the scope's child jobs before it asserts, because the
 * dialog's updates may run in that scope.
 */
package com.intellij.cwm.connection

import com.intellij.cwm.core.users.UserInfo
import com.intellij.cwm.frontend.ui.CWMConnectionProgressDialog
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.codeWithMe.protocol.PeerUserModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ConnectionListenerTest {
  @Test
  fun descriptorLoadsWithNothingForTheHostToCreate(@TempDir folder: Path) {
    PluginTestUtil.startApplication()
    // An empty list means no declared class had to be created.
    assertTrue(PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("006_cwm"), PluginTestUtil.openProject(folder)).isEmpty())
  }

  @Test
  fun theDialogShowsBothUsersByTheirBestName() = runBlocking {
    val scope = CoroutineScope(Job() + Dispatchers.Default)
    val dialog = CWMConnectionProgressDialog(scope)
    // The remote user's full name is blank, so the login name takes its place.
    listenerFor(dialog).onUserInfos(PeerUserModel("alice", "Alice Smith"), PeerUserModel("bob", " "))
    // Joins every child coroutine of the scope, so that the assertions see the updates finished.
    scope.coroutineContext.job.children.forEach { it.join() }
    assertEquals(UserInfo("Alice Smith", "alice"), dialog.localUser)
    assertEquals(UserInfo("bob", "bob"), dialog.remoteUser, "a blank full name gives way to the login")
  }
}
