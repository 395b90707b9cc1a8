package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

/** The backend's messages (messages/SplitBackendBundle.properties); a key it does not hold is shown as !key!. */
object SplitBackendBundle {
  /**
   * Loaded on the first message rather than when the object is initialised.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.SplitBackendBundle") }

  /**
   * A missing key gives !key! instead of throwing. Params fill {0}, {1} and so on by MessageFormat
   * rules.
   */
  fun message(key: String, vararg params: Any?): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else "!$key!"
}
