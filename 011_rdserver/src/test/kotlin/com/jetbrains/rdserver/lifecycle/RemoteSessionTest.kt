/*
 * Checks that a remote app session hands out the protocol it was built with only while that
 * protocol's lifetime lasts. On creation the session holds a project session for the default
 * project alone.
 */
package com.jetbrains.rdserver.lifecycle

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.project.ProjectManager
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.getProtocol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RemoteSessionTest {
  @Test
  fun remoteSessionLastsAsLongAsItsProtocolAndFollowsTheDefaultProject() {
    PluginTestUtil.startApplication()
    val connection = LifetimeDefinition()
    // Only name and lifetime return values; every other member throws, so the session must not
    // touch them during these calls.
    val protocol = object : IProtocol {
      override val name get() = "client"
      override val lifetime get() = connection
      override val serializers get() = error("unused")
      override val identity get() = error("unused")
      override val scheduler get() = error("unused")
      override val wire get() = error("unused")
    }
    val session = RemoteAppSessionImpl(ClientId("guest"), ClientKind.GUEST, protocol)
    assertSame(protocol, session.getProtocol())

    val defaultProject = ProjectManager.getInstance().defaultProject
    assertEquals(listOf(defaultProject), session.projectSessions.map { it.project })

    // Terminating the connection lifetime ends access to the protocol, and getProtocol then throws
    // IllegalStateException.
    connection.terminate()
    assertThrows<IllegalStateException> { session.getProtocol() }
  }
}
