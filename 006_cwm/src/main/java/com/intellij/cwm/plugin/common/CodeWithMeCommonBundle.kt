package com.intellij.cwm.plugin.common

import com.intellij.DynamicBundle

/** The messages of the pair-programming parts. */
object CodeWithMeCommonBundle : DynamicBundle("messages.CodeWithMeCommonBundle") {
  /**
   * Looks up key in messages.CodeWithMeCommonBundle and fills in params in order.
   */
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
