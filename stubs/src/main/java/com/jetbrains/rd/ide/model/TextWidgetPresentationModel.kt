// Stand-in for the platform's TextWidgetPresentationModel: the text a client shows for a widget.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

class TextWidgetPresentationModel : WidgetPresentationModel() {
  val text: Property<String> = Property("")
}
