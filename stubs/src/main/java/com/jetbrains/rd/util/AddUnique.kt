// Stand-in for the platform's addUnique: adds a value to a list while a lifetime lasts (once), removing it when the lifetime ends.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

fun <T> MutableList<T>.addUnique(lifetime: Lifetime, value: T) {
  if (contains(value)) throw IllegalArgumentException("Duplicate value: $value")
  lifetime.bracketIfAlive({ add(value) }, { remove(value) })
}
