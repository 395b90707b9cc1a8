// Stand-in for the platform's ActionTimestampModel: what a client sends for one piece of an action's data
// (which status bar, which suggestion ...), so the backend can find the data as the client saw it.
package com.jetbrains.rd.ide.model

abstract class ActionTimestampModel
