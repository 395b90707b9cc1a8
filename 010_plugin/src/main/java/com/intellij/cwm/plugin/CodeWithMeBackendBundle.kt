package com.intellij.cwm.plugin

import com.intellij.DynamicBundle

/** The messages of the pair-programming backend (messages/CodeWithMeBackendBundle.properties). */
object CodeWithMeBackendBundle : DynamicBundle("messages.CodeWithMeBackendBundle") {
  /**
   * Looks the key up in this bundle and fills in params by position.
   */
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
