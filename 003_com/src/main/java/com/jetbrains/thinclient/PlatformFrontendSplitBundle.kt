/*
 * Turns a message key and its parameters into display text, loading the resource bundle only on
 * first use.
 */
package com.jetbrains.thinclient

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

/** The client's messages, from `messages/PlatformFrontendSplitBundle.properties`; a missing key reads as `!key!`. */
object PlatformFrontendSplitBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.PlatformFrontendSplitBundle") }

  fun message(key: String, vararg params: Any?): String {
    val pattern = try {
      bundle.getString(key)
    } catch (_: MissingResourceException) {
      return "!$key!"
    }
    // With no parameters the pattern comes back untouched, so quotes and braces in it are not read
    // as MessageFormat syntax.
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
