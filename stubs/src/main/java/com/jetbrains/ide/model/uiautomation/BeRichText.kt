// Stand-in for the platform's BeRichText: a styled text.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

class BeRichText(text: RichTextModel) : BeControl() {
  val text: Property<RichTextModel> = Property(text)
}
