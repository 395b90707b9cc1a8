/*
 * Watches the text widget's text flow and, on the EDT, copies each new value into the protocol
 * text model before firing the widget model's update signal. distinctUntilChanged drops repeated
 * values, and collectLatest cancels an unfinished write when newer text arrives.
 */
package com.jetbrains.rdserver.status

import com.intellij.openapi.application.EDT
import com.intellij.openapi.wm.TextWidgetPresentation
import com.intellij.openapi.wm.WidgetPresentation
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.TextWidgetPresentationModel
import com.jetbrains.rd.ide.model.WidgetPresentationModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

// Mirrors the text of a text widget into its protocol model and signals an update.
internal class MirrorWidgetTextBlock(
    private val presentation: WidgetPresentation,
    private val presentationModel: WidgetPresentationModel,
    private val widgetModel: PredefinedWidgetModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        (presentation as TextWidgetPresentation).text()
            .distinctUntilChanged()
            .collectLatest { text ->
                withContext(Dispatchers.EDT) {
                    // Throws ClassCastException if the model is not the text variant, as the cast
                    // of the presentation above does for a non-text presentation.
                    val textPresentationModel = (presentationModel as TextWidgetPresentationModel)
                    // A null text is stored as an empty string, so the model never receives null.
                    textPresentationModel.text.set(text ?: "")
                    widgetModel.updated.fire(Unit)
                }
            }
    }
}
