// Stand-in for the platform's Serializers: the protocol's registry of model types; in-process values need no marshalling.
package com.jetbrains.rd.framework

import kotlin.reflect.KClass

class Serializers(val provider: IMarshallersProvider? = null) {
  private val registered = LinkedHashSet<KClass<*>>()

  fun register(type: KClass<*>) {
    registered.add(type)
  }

  fun isRegistered(type: KClass<*>): Boolean = type in registered
}
