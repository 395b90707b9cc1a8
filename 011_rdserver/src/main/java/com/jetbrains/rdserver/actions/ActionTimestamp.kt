package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionTimestampModel

/** One piece of an action's data as the client saw it: its [model] is what the client sent, [getData] finds the data on the backend. */
abstract class ActionTimestamp<T : ActionTimestampModel>(val key: ActionTimestampKey<*, T>, val model: T) {
  abstract fun getData(): Any?
}
