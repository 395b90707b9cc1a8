// Stand-in for the platform's IPropertyView: a value that tells its handlers the current value, then each change.
package com.jetbrains.rd.util.reactive

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}
