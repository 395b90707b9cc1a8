// Stand-in for the platform's TextWidgetPresentation: a status bar widget that shows a text that changes over time.
package com.intellij.openapi.wm

import kotlinx.coroutines.flow.Flow

interface TextWidgetPresentation : WidgetPresentation {
  fun text(): Flow<String?>
}
