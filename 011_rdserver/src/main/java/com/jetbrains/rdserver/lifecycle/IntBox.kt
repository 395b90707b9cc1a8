/*
 * Wraps a single Int as an IntValueHolder, and toString prints only the bare number.
 */
package com.jetbrains.rdserver.lifecycle

data class IntBox(override val intValue: Int) : IntValueHolder {
  override fun toString(): String = "$intValue"
}
