// Stand-in for the platform's IOptPropertyView: a property that may have no value yet; handlers hear of values once there is one.
package com.jetbrains.rd.util.reactive

interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
  val change: ISource<T>

  val hasValue: Boolean get() = valueOrNull != null
}
