// Stand-in for the platform's ActionTimestampSetModel: the timestamps a client sends with an action, by data key name.
package com.jetbrains.rd.ide.model

class ActionTimestampSetModel(val timestamps: Map<String, ActionTimestampModel>)
