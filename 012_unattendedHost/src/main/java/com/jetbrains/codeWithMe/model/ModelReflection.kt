package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/** The hashed member look-up under the name this part calls it: [FieldLookup] of 003_com does the work. */
object ModelReflection {
  /**
   * Both calls forward unchanged, so results for unknown ids are whatever FieldLookup gives.
   */
  fun packArguments(vararg arguments: Any?): Array<Any?> = FieldLookup.packArguments(*arguments)

  fun findMethod(methodId: Long, key: Long): Method = FieldLookup.findMethod(methodId, key)
}
