package com.intellij.cwm.plugin.driver

import com.jetbrains.rd.ide.model.LxRobotEvent
import com.jetbrains.rd.ide.model.LuxRobotModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The host side of the UI test driver's robot: hands input events to the client, which replays them. */
class RobotHostServiceImpl(private val scope: CoroutineScope) {
  /**
   * robotEvent needs a handler on the client side; without one, each sendEvent job ends cancelled.
   */
  val luxRobotModel: LuxRobotModel = LuxRobotModel()

  /** Sends one event to the client; the job ends when the client has replayed it. */
  fun sendEvent(event: LxRobotEvent): Job = scope.launch { RobotEventForwarder(this@RobotHostServiceImpl, event).invoke(this) }
}
