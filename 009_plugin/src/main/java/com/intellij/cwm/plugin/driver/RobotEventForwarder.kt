package com.intellij.cwm.plugin.driver

import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.ide.model.LxRobotEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until the client answers; a call nobody handles fails the launching job.
 */
internal class RobotEventForwarder(
	private val receiver: RobotHostServiceImpl,
	private val event: LxRobotEvent,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Forwards the robot event to the remote model and waits for the call to complete
		(receiver.luxRobotModel.robotEvent as IRdCall<LxRobotEvent, *>).startSuspending(event)
	}
}
