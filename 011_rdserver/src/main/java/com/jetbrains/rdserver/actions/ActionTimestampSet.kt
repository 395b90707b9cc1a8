package com.jetbrains.rdserver.actions

/** The timestamps of one action call, by data key name. */
class ActionTimestampSet(val timestamps: Map<String, ActionTimestamp<*>>) {
  /** The data of the timestamp of this key, found on the backend. */
  fun getData(keyName: String): Any? = timestamps[keyName]?.getData()
}
