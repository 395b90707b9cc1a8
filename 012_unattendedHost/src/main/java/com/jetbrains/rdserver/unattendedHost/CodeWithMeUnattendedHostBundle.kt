package com.jetbrains.rdserver.unattendedHost

import java.text.MessageFormat
import java.util.ResourceBundle

/** The host starters' messages (messages/CodeWithMeUnattendedHostBundle.properties); a key it does not hold is shown as !key!. */
object CodeWithMeUnattendedHostBundle {
  /**
   * The bundle is loaded on first use, so a missing bundle fails at the first message and not at
   * class load.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.CodeWithMeUnattendedHostBundle") }

  /**
   * Parameters are applied only when the key exists.
   */
  fun message(key: String, vararg params: Any?): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else "!$key!"
}
