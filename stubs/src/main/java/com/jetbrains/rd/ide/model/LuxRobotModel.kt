// Stand-in for the platform's robot model: the call through which the host hands robot events to the client, which answers it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall

class LuxRobotModel {
  val robotEvent: RdCall<LxRobotEvent, Unit> = RdCall()
}
