package com.jetbrains.thinclient.lux

import com.jetbrains.rd.ide.model.LxEvent

/** Keeps the client's UI events in step with the host; a [LuxEventListener] is told of each event sent. */
class LuxEventSynchronizer {
  interface LuxEventListener {
    /**
     * LuxInspectorDialogSentEventCollector implements this by appending each event to a list
     * model.
     */
    fun eventSent(event: LxEvent)
  }
}
