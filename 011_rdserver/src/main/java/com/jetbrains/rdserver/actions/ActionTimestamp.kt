package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rdserver.actions.timestamps.ProjectTimestamp

/** One piece of an action's data as the client saw it: its [model] is what the client sent, [getData] finds the data on the backend. */
abstract class ActionTimestamp<T : ActionTimestampModel>(val key: ActionTimestampKey<*, T>, val model: T) {
  /**
   * Finds on the backend the data the client's model points to; the result may be null.
   */
  abstract fun getData(): Any?

  companion object {
    /** The flow flag of the action timestamps: 0 while an action takes its ordinary path (the project timestamps' flag). */
    fun flag(): Int = ProjectTimestamp.controlFlag()
  }
}
