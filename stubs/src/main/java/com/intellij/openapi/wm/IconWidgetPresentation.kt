// Stand-in for the platform's IconWidgetPresentation: a status bar widget that shows an icon that changes over time.
package com.intellij.openapi.wm

import kotlinx.coroutines.flow.Flow
import javax.swing.Icon

interface IconWidgetPresentation : WidgetPresentation {
  fun icon(): Flow<Icon?>
}
