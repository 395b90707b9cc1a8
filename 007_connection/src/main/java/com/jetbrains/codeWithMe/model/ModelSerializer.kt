package com.jetbrains.codeWithMe.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import kotlin.reflect.KClass

/** Writes the lobby model as JSON and reads it back; unknown fields in answers are skipped. */
class ModelSerializer(private val json: Json) {
  fun encode(value: Any): String = json.encodeToString(serializer(value.javaClass), value)

  /** Reads [text] as [type]; as Any, the plain JSON tree. */
  fun decode(type: KClass<*>, text: String): Any? =
    if (type == Any::class) json.decodeFromString(JsonElement.serializer(), text) else json.decodeFromString(serializer(type.java), text)

  companion object {
    // Shared by every request; ignoreUnknownKeys lets answers carry fields the model lacks.
    private val DEFAULT = ModelSerializer(Json { ignoreUnknownKeys = true })

    fun getDefault(): ModelSerializer = DEFAULT
  }
}
