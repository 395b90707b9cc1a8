/*
 * Pairs a response message with its success flag and a retry flag.
 */
package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.message.Message

/**
 * retryRequest stays false unless a caller passes true.
 */
class TurnResponse(val message: Message,
                   val isSucceeded: Boolean,
                   val retryRequest: Boolean = false)
