// Stand-in for the platform's split-mode message bundle: its texts are not part of this project, so a message is
// its key with the parameters filled in.
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat

object PlatformSplitBundle {
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(key, *params)
}
