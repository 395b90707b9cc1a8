package com.jetbrains.rdserver.projectView

import java.util.function.Consumer

/**
 * Adapts a Kotlin function to [Consumer].
 */
internal class BackendProjectViewPaneBindingSamJavaUtilFunctionConsumerClosure0(
  private val function: (Any?) -> Any?,
) : Consumer<Any?> {

  override fun accept(p0: Any?) {
    function(p0)
  }
}
