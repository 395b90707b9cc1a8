/*
 * Converts the Swing icon to a protocol icon model, stores it in the widget's icon property and
 * fires the update signal.
 */
package com.jetbrains.rdserver.status

import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.IconWidgetPresentationModel
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.WidgetPresentationModel
import com.jetbrains.rd.ui.icons.toModel
import kotlinx.coroutines.CoroutineScope
import javax.swing.Icon

// Pushes the widget icon into its protocol model and signals an update.
internal class SetWidgetIconBlock(
    private val presentationModel: WidgetPresentationModel,
    private val icon: Icon?,
    private val widgetModel: PredefinedWidgetModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val propIcon = (presentationModel as IconWidgetPresentationModel).icon
        // A null icon yields a null model, so setting it clears the property.
        val iconModel: IconModel? = icon?.toModel()

        propIcon.set(iconModel)
        // Fired after the set, so listeners read the new icon.
        widgetModel.updated.fire(Unit)
    }
}
