// Stand-in for the platform's RdTask: an in-process call result that its handler sets once.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.reactive.Property

class RdTask<T> : IRdTask<T> {
  override val result: Property<RdTaskResult<T>?> = Property(null)

  fun set(value: T) = result.set(RdTaskResult.Success(value))

  fun setFault(error: Throwable) = result.set(RdTaskResult.Fault(error))

  fun cancel() = result.set(RdTaskResult.Cancelled())
}
