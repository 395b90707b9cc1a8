// Stand-in for the platform's IRdWireable: a model entity that a wire delivers messages to.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.util.reactive.IScheduler

interface IRdWireable {
  val rdid: RdId
  val wireScheduler: IScheduler

  fun onWireReceived(message: Any?, dispatchHelper: IRdWireableDispatchHelper)
}
