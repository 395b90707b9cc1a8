// Stand-in for the platform's RichTextHtmlUtils: the backend's documentation HTML made ready to show; the stand-in
// client has no highlighting of its own, so the HTML is shown as the backend sent it.
package com.jetbrains.rdclient.ui

object RichTextHtmlUtils {
  fun highlightAttributedParts(html: String): String = html
}
