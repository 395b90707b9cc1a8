// Stand-in for the platform's Kotlin collection helper addIfNotNull: adds an element that is not null.
package com.intellij.util.containers

fun <T : Any> MutableCollection<T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}
