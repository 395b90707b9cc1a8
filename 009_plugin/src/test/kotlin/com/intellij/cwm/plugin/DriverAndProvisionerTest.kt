/*
 * Tests the 009_plugin classes: the robot host service, which forwards input events through its
 * model, and the flow that maps provisioning token results onto enterprise results. The robot
 * helper starts the application and creates every class the descriptor declares. It requires the
 * robot service to be the only one, then returns the instance that the application's service
 * lookup gives. Each robot test then sends one event and joins the returned job.
 */
package com.intellij.cwm.plugin

import com.intellij.cwm.plugin.driver.RobotHostServiceImpl
import com.intellij.cwm.plugin.options.EnterpriseAuthTokenResult
import com.intellij.cwm.plugin.provisioner.EnterpriseAuthTokenResultFlow
import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.ide.provisioner.endpoint.AuthTokenResult
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.LxRobotEvent
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class DriverAndProvisionerTest {
  private fun robot(folder: Path): RobotHostServiceImpl {
    PluginTestUtil.startApplication()
    val created = PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("009_plugin"), PluginTestUtil.openProject(folder))
    // This compares the key sets, so any extra declared class or a missing robot service fails
    // here.
    assertEquals(setOf(RobotHostServiceImpl::class.java.name), created.keys)
    created.forEach { (name, instance) -> assertNotNull(instance, name) }
    return ApplicationManager.getApplication().getService(RobotHostServiceImpl::class.java)
  }

  @Test
  fun robotEventsReachTheClient(@TempDir folder: Path) = runBlocking {
    val robot = robot(folder)
    val replayed = mutableListOf<LxRobotEvent>()
    // The handler records each event and answers with a task that is already completed with Unit,
    // so the forwarded call can finish at once.
    robot.luxRobotModel.robotEvent.set { _, event -> replayed.add(event); RdTask<Unit>().apply { set(Unit) } }
    val event = LxRobotEvent(401, 10, 20, 65, 0)
    // join() waits until the launched forwarder ends, so the list is complete when it is read.
    robot.sendEvent(event).join()
    assertEquals(listOf(event), replayed)
  }

  @Test
  fun aRobotEventFailsWhenNoClientAnswers(@TempDir folder: Path) = runBlocking {
    // No handler is set on robotEvent here, and the test expects the job to end cancelled rather
    // than completed.
    val job = robot(folder).sendEvent(LxRobotEvent(401, 0, 0, 65, 0))
    job.join()
    assertTrue(job.isCancelled, "the send ends in failure")
  }

  @Test
  fun providerTokenResultsBecomeEnterpriseResults() = runBlocking {
    val cause = IllegalStateException("boom")
    // Each provider result kind appears once. The mapped flow must keep their order, the message
    // strings, the token's value and expiry, and the same cause instance.
    val source = flowOf(
      AuthTokenResult.Success(AuthTokenResult.Token("t-1", 42L)),
      AuthTokenResult.Failure.GenericError("generic", cause),
      AuthTokenResult.Failure.LoginRequired("login"),
      AuthTokenResult.Failure.NetworkError("network"),
      AuthTokenResult.Failure.Timeout("timeout"),
      AuthTokenResult.Failure.ValidationError("invalid"),
    )
    assertEquals(listOf(
      EnterpriseAuthTokenResult.Success(EnterpriseAuthTokenResult.CwmAuthToken("t-1", 42L)),
      EnterpriseAuthTokenResult.Failure.GenericError("generic", cause),
      EnterpriseAuthTokenResult.Failure.LoginRequired("login"),
      EnterpriseAuthTokenResult.Failure.NetworkError("network"),
      EnterpriseAuthTokenResult.Failure.Timeout("timeout"),
      EnterpriseAuthTokenResult.Failure.ValidationError("invalid"),
    ), EnterpriseAuthTokenResultFlow(source).toList())
  }
}
