// Stand-in for the platform's RdCall: an in-process call whose handler (set by the answering side) produces the task.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.coroutines.nextValue
import kotlinx.coroutines.launch

class RdCall<TReq, TRes> : IRdCall<TReq, TRes> {
  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = handler
  }

  /** Answers each request with what [handler] returns, run as a coroutine of the request's lifetime. */
  fun setSuspend(handler: suspend (Lifetime, TReq) -> TRes) = set { lifetime, request ->
    RdTask<TRes>().also { task ->
      lifetime.coroutineScope.launch {
        try {
          task.set(handler(lifetime, request))
        }
        catch (t: Throwable) {
          task.setFault(t)
        }
      }
    }
  }

  /**
   * responseScheduler is ignored here; rd delivers the result on that scheduler.
   */
  override fun start(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler?): IRdTask<TRes> {
    val answer = handler ?: return RdTask<TRes>().apply { setFault(IllegalStateException("No handler for the call")) }
    return try {
      answer(lifetime, request)
    }
    catch (t: Throwable) {
      RdTask<TRes>().apply { setFault(t) }
    }
  }

  override suspend fun startSuspending(request: TReq, lifetime: Lifetime): TRes =
    start(lifetime, request).result.nextValue(lifetime) { it != null }!!.unwrap()
}
