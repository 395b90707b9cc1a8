// Stand-in for the platform's common message bundle: its texts are not part of this project, so a message is its key
// with the parameters filled in.
package com.intellij

import java.text.MessageFormat

object CommonBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(key, *params)

  @JvmStatic
  fun getErrorTitle(): String = message("title.error")

  @JvmStatic
  fun getCloseButtonText(): String = message("button.close")

  @JvmStatic
  fun getOkButtonText(): String = message("button.ok")

  @JvmStatic
  fun getCancelButtonText(): String = message("button.cancel")
}
