// Stand-in for the platform's root of one client session's protocol model: holds the model's extensions, one per type.
package com.jetbrains.rd.ide.model

import kotlin.reflect.KClass

class ProtocolModel {
  private val extensions = HashMap<KClass<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  @Synchronized
  fun <T : Any> getOrCreateExtension(type: KClass<T>, create: () -> T): T = extensions.getOrPut(type, create) as T
}
