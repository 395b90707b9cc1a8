// Stand-in for the platform's IRdCall: a request to the other side that answers through a task.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

interface IRdCall<in TReq, out TRes> {
  fun start(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler? = null): IRdTask<TRes>

  suspend fun startSuspending(request: TReq, lifetime: Lifetime = Lifetime.Eternal): TRes

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes = startSuspending(request, lifetime)
}
