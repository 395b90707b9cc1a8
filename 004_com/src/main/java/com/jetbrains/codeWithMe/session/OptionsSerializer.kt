/*
 * Serializes Options as a plain string-to-string map, with no wrapping object for the values
 * property.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes [Options] as an object of names and values. */
object OptionsSerializer : KSerializer<Options> {
  private val map = MapSerializer(String.serializer(), String.serializer())

  /**
   * Reuses the map's descriptor under the Options name, so formats see a map kind.
   */
  override val descriptor: SerialDescriptor = SerialDescriptor("com.jetbrains.codeWithMe.session.Options", map.descriptor)

  override fun serialize(encoder: Encoder, value: Options) = encoder.encodeSerializableValue(map, value.values)

  /**
   * Every decoded key and value must be a string.
   */
  override fun deserialize(decoder: Decoder): Options = Options(decoder.decodeSerializableValue(map))
}
