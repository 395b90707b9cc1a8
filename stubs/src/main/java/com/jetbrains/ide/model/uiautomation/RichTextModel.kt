// Stand-in for the platform's rich text model: text parts, each with its style and colour.
package com.jetbrains.ide.model.uiautomation

import java.awt.Color

data class RichTextModel(val parts: List<Part>) {
  data class Part(val text: String, val style: Int, val foreground: Color?)

  val text: String get() = parts.joinToString("") { it.text }
}
