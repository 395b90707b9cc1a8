package com.intellij.platform.split.connection.support

/**
 * Interface, which defines a name capable object.
 */
interface Named {
  val name: String
}
