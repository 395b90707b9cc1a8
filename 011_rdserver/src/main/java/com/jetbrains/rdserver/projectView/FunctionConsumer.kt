package com.jetbrains.rdserver.projectView

import java.util.function.Consumer

/**
 * Adapts a Kotlin function to [Consumer].
 */
internal class FunctionConsumer(
  private val function: (Any?) -> Any?,
) : Consumer<Any?> {

  /**
   * The function's result is dropped, since Consumer returns nothing.
   */
  override fun accept(value: Any?) {
    function(value)
  }
}
