/*
 * Mirrors a widget's icon into the protocol model: run as a coroutine block, it collects the
 * presentation's icon flow and hands each icon to WidgetIconHandler, which does the model update.
 */
package com.jetbrains.rdserver.status

import com.intellij.openapi.wm.IconWidgetPresentation
import com.intellij.openapi.wm.WidgetPresentation
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.WidgetPresentationModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal class MirrorWidgetIconBlock(
  private val presentation: WidgetPresentation,
  private val presentationModel: WidgetPresentationModel,
  private val widgetModel: PredefinedWidgetModel
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Nothing is collected when the status bar is suppressed; presentation must be an
    // IconWidgetPresentation, or the cast throws ClassCastException.
    if (isStatusBarSuppressed()) return

    // Only the latest distinct icon is forwarded to the protocol model
    (presentation as IconWidgetPresentation).icon().distinctUntilChanged()
      .collectLatest(WidgetIconHandler(presentationModel, widgetModel))
  }
}
