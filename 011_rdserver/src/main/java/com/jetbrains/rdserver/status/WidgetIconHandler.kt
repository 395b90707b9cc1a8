/*
 * Takes each icon emitted by the mirrored flow and applies it to the presentation model by running
 * SetWidgetIconBlock on the EDT.
 */
package com.jetbrains.rdserver.status

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.WidgetPresentationModel
import javax.swing.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WidgetIconHandler(
  private val presentationModel: WidgetPresentationModel,
  private val widgetModel: PredefinedWidgetModel
) : suspend (Icon?) -> Unit {
  override suspend fun invoke(newIcon: Icon?) {
    // Checked again for each icon, not only when collection starts; a null icon is passed on to
    // SetWidgetIconBlock unchanged.
    if (isStatusBarSuppressed()) return

    // The presentation model is updated on the EDT
    withContext(Dispatchers.EDT, SetWidgetIconBlock(presentationModel, newIcon, widgetModel))
  }
}
