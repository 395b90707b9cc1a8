package com.intellij.platform.split.connection.network.turn.message.request

import com.intellij.openapi.diagnostic.Logger
import org.ice4j.message.Message
import org.ice4j.stack.TransactionID

/** Builds a STUN/TURN request and gives it a new transaction id unless the builder set one. */
object TurnRequestCreator {
  private val logger = Logger.getInstance(TurnRequestCreator::class.java)

  fun create(name: String, build: () -> Message): Message {
    val message = build()
    // An id set by the builder is kept; only a missing one is generated.
    if (message.transactionID == null) message.transactionID = TransactionID.createNewTransactionID().bytes
    // Guarded so the string is built only at trace level.
    if (logger.isTraceEnabled) logger.trace("$name request ${message.name}")
    return message
  }
}
