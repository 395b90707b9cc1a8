package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionTimestampModel

/** The data key a kind of timestamp stands for, by its name. */
class ActionTimestampKey<TS : ActionTimestamp<M>, M : ActionTimestampModel>(val name: String) {
  /**
   * Prints as its name only; equality stays by instance, not by name.
   */
  override fun toString(): String = name
}
