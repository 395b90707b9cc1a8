// Stand-in for the platform's ISignal: a source whose values are fired by its owner.
package com.jetbrains.rd.util.reactive

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}
