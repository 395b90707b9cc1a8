// Stand-in for the platform's IRdWireableDispatchHelper: runs an entity's handling of a message on the right scheduler while it lives.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

interface IRdWireableDispatchHelper {
  val rdId: RdId
  val lifetime: Lifetime

  fun dispatch(scheduler: IScheduler? = null, action: () -> Unit)
}
