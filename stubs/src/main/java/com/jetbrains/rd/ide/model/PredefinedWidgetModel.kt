// Stand-in for the platform's PredefinedWidgetModel: a status bar widget of a client; `updated` tells it to repaint.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

class PredefinedWidgetModel(val id: String, val presentation: WidgetPresentationModel) {
  val updated: Signal<Unit> = Signal()
}
