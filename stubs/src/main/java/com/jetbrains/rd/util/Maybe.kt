// Stand-in for the platform's Maybe: a value that may be absent (null is a value of its own).
package com.jetbrains.rd.util

sealed class Maybe<out T> {
  object None : Maybe<Nothing>() {
    override fun toString(): String = "None"
  }

  data class Just<out T>(val value: T) : Maybe<T>()

  val hasValue: Boolean get() = this is Just

  val asNullable: T? get() = (this as? Just)?.value

  fun orElseThrow(err: () -> Throwable): T = (this as? Just)?.value ?: throw err()
}
