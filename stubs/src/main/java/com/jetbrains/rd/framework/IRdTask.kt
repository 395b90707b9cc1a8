// Stand-in for the platform's IRdTask: a call in progress whose result property is set once it ends.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IPropertyView

interface IRdTask<out T> {
  val result: IPropertyView<RdTaskResult<T>?>
}
