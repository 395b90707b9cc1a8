// Stand-in for the platform's IconWidgetPresentationModel: the icon a client shows for a widget.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

class IconWidgetPresentationModel : WidgetPresentationModel() {
  val icon: Property<IconModel?> = Property(null)
}
