// Stand-in for the platform's Update: a unit of work queued for later; updates with equal identities are merged.
package com.intellij.util.ui.update

abstract class Update(val equalityObject: Any) : Runnable {
  override fun equals(other: Any?): Boolean = other is Update && other.javaClass == javaClass && other.equalityObject == equalityObject

  override fun hashCode(): Int = equalityObject.hashCode()
}
