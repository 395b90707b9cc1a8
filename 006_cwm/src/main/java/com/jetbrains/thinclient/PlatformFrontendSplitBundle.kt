package com.jetbrains.thinclient

import com.intellij.DynamicBundle

/** The messages of the split-mode frontend. */
object PlatformFrontendSplitBundle : DynamicBundle("messages.PlatformFrontendSplitBundle") {
  /**
   * Looks up key in messages.PlatformFrontendSplitBundle and fills in params in order.
   */
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
