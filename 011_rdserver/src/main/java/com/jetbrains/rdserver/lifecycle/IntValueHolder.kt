package com.jetbrains.rdserver.lifecycle

/** A value that stands for a number. */
interface IntValueHolder {
  val intValue: Int
}
