/*
 * Checks that, when a project session is initialised, the backend's extras synchronizer sends each
 * value of a custom data synchronizer to the client model as JSON under the synchronizer's id. The
 * test's Counter synchronizer emits two lists, and both are expected, encoded as "[1]" and
 * "[1,2]".
 */
package com.jetbrains.rdserver.lang

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCustomDataSynchronizer
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.codeWithMe.model.ProjectExtraDataHolder
import com.jetbrains.codeWithMe.model.ProjectExtrasModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class ProjectExtrasTest {
  class Counter : ProjectCustomDataSynchronizer<List<Int>> {
    override val id: String get() = "counter"
    override val dataType: KType get() = typeOf<List<Int>>()
    override fun getValues(project: Project): Flow<List<Int>> = flowOf(listOf(1), listOf(1, 2))
  }

  @Test
  fun clientGetsEachSynchronizersDataAsJson(@TempDir folder: Path): Unit = runBlocking {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    val session = ClientSessionsManager.getProjectSessions(project, ClientKind.LOCAL).single()
    val model = ProjectExtrasModel()
    val lifetime = LifetimeDefinition()
    // A copy-on-write list is used because values may be added from other coroutines while the
    // test reads the list.
    val sent = CopyOnWriteArrayList<ProjectExtraDataHolder>()
    model.sendExtraData.advise(lifetime) { sent += it }
    // join waits until initialisation has finished, so the checks see every value it sent.
    BackendProjectExtrasSynchronizer(lifetime).projectSessionInitialized(session, model).join()
    // each value is sent from a coroutine of its own, so they may arrive in either order
    assertEquals(setOf(ProjectExtraDataHolder("counter", "[1]"), ProjectExtraDataHolder("counter", "[1,2]")), sent.toSet())
    // The size check adds what the set comparison cannot show: no value is sent twice.
    assertEquals(2, sent.size)
    // Terminating the lifetime ends the subscription on sendExtraData.
    lifetime.terminate()
  }
}
