package com.intellij.cwm.host.session.join

import com.intellij.cwm.host.events.GuestEventSender
import com.intellij.cwm.plugin.join.JoinLinkData
import java.net.URI

/** A join link whose session reports guest events to an events endpoint. */
class EventsJoinLinkData(link: URI, private val eventsConfig: EventsConfig?) : JoinLinkData(link) {
  /**
   * Null when the session has no events endpoint.
   */
  fun eventsConfig(): EventsConfig? = eventsConfig

  /** Where the session's guest events go. */
  class EventsConfig(private val endpoint: URI) {
    /**
     * Each call builds a new sender, with its own HTTP client.
     */
    fun sender(): GuestEventSender = GuestEventSender(endpoint)
  }
}
