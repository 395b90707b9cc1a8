package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/**
 * Calls into the protocol model by member id: the ids are hashes of members this part ships in a table of its own.
 * That table is packed like the parts' string tables and ships empty, so no id resolves.
 */
object ModelReflection {
  private val methods: Map<Long, Method> = emptyMap()

  fun packArguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  fun findMethod(methodId: Long, key: Long): Method =
    methods[methodId xor key] ?: throw NoSuchMethodException("No model member with id $methodId")
}
