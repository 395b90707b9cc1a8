/*
 * Serializes an Endpoint as a single string, the text of its URI, by delegating to UriSerializer
 * in both directions.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes an [Endpoint] as its URI text. */
object EndpointSerializer : KSerializer<Endpoint> {
  /**
   * The string primitive kind makes formats write a plain string rather than an object.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("com.jetbrains.codeWithMe.session.Endpoint", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Endpoint) = UriSerializer.serialize(encoder, value.uri)

  /**
   * Text that is not a valid URI makes the URI constructor throw URISyntaxException.
   */
  override fun deserialize(decoder: Decoder): Endpoint = Endpoint(UriSerializer.deserialize(decoder))
}
