// Stand-in for the platform's RdId: the id of an entity of the remote model.
package com.jetbrains.rd.framework

data class RdId(val hash: Long) {
  val isNull: Boolean get() = hash == 0L

  override fun toString(): String = hash.toString()

  companion object {
    val Null = RdId(0)
  }
}
