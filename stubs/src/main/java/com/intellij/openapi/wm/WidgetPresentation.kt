// Stand-in for the platform's WidgetPresentation: what a status bar widget shows, asked for when needed.
package com.intellij.openapi.wm

interface WidgetPresentation {
  suspend fun getTooltipText(): String? = null

  suspend fun getShortcutText(): String? = null
}
