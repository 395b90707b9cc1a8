/*
 * Lets a port-forwarding action find its suggestion on the backend: only the suggestion's UUID
 * travels in the model, and getData looks the object up in the shared sessions map.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.jetbrains.codeWithMe.model.SuggestionTimestampModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils

import java.util.UUID

class SuggestionTimestamp(private val suggestionId: UUID) : ActionTimestamp<SuggestionTimestampModel>(
  NAME,
  SuggestionTimestampModel(suggestionId)
) {

  override fun getData(): Suggestion? {
    // An unknown id gives null; a value of another type under that id throws ClassCastException.
    return PortForwardingSessionUtils.sessionsMap[suggestionId] as Suggestion?
  }

  companion object {
    val NAME = ActionTimestampKey<SuggestionTimestamp, SuggestionTimestampModel>(PortForwardingDataKeys.SUGGESTION.name)
  }
}
