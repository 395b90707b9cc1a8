/*
 * Pulls the lifetime, the mapped address and the relayed address out of a TURN success response.
 * It throws IllegalArgumentException when the attribute is absent or of another type.
 */
package com.intellij.platform.split.connection.network.turn.attribute

import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.message.Message

/** Reads the TURN attributes of a response. */
object TurnAttributeCollector {
  /** The allocation's lifetime in seconds. */
  fun getLifetime(message: Message): Int =
    (message.getAttribute(Attribute.LIFETIME) as? LifetimeAttribute)?.lifetime
    ?: throw IllegalArgumentException("${message.name} has no lifetime")

  fun getMappedAddress(message: Message): TransportAddress = xorAddress(message, Attribute.XOR_MAPPED_ADDRESS)

  fun getRelayedAddress(message: Message): TransportAddress = xorAddress(message, Attribute.XOR_RELAYED_ADDRESS)

  private fun xorAddress(message: Message, type: Char): TransportAddress {
    val attribute = message.getAttribute(type) as? XorMappedAddressAttribute
                    ?: throw IllegalArgumentException("${message.name} has no address attribute ${type.code}")
    // XOR-encoded addresses are decoded with the message's own transaction id, which the IPv6 form
    // mixes in alongside the magic cookie.
    return attribute.getAddress(message.transactionID)
  }
}
