/*
 * Suspending block that yields the widget's shortcut text, or null without reading the
 * presentation when the status bar is suppressed.
 */
package com.jetbrains.rdserver.status

import com.intellij.openapi.wm.WidgetPresentation
import kotlinx.coroutines.CoroutineScope

internal class WidgetShortcutTextBlock(
  private val presentation: WidgetPresentation
) : suspend (CoroutineScope) -> String? {
  override suspend fun invoke(scope: CoroutineScope): String? {
    if (isStatusBarSuppressed()) return null

    return presentation.getShortcutText()
  }
}
