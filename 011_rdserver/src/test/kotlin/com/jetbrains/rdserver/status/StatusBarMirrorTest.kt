/*
 * Runs the text and icon mirror blocks and the tooltip block on hand-made widget presentations and
 * reads the client models they fill. The text block works without a client and pushes each
 * distinct text, with null shown as an empty string. The icon and tooltip blocks give nothing
 * until a guest session is registered, and then give the icon and the tooltip text. Each block
 * runs inside coroutineScope, which returns only when the coroutines the block launched have
 * ended.
 */
package com.jetbrains.rdserver.status

import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.wm.IconWidgetPresentation
import com.intellij.openapi.wm.TextWidgetPresentation
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.rd.ide.model.IconWidgetPresentationModel
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.TextWidgetPresentationModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** A status bar widget of the backend as its client sees it: text and icon mirrored, each distinct change once. */
class StatusBarMirrorTest {
  @Test
  fun widgetPresentationsReachTheClientWhileOneIsConnected(): Unit = runBlocking {
    PluginTestUtil.startApplication()
    val lifetime = LifetimeDefinition()
    val firstShown = CompletableDeferred<Unit>()
    val text = object : TextWidgetPresentation {
      // The second "Ln 1" repeats the first and must not reach the widget; null is emitted only
      // after the first update has fired, so the two updates come one after the other.
      override fun text() = flow { emit("Ln 1"); emit("Ln 1"); firstShown.await(); emit(null) }
      override suspend fun getTooltipText() = "Go to line"
    }
    val icon = object : IconWidgetPresentation {
      override fun icon() = flowOf(AllIcons.General.BalloonError)
    }
    val textModel = TextWidgetPresentationModel()
    val textWidget = PredefinedWidgetModel("position", textModel)
    val textValues = mutableListOf<String>()
    // Each update records the model's text at that moment and lets the text flow go on.
    textWidget.updated.advise(lifetime) { textValues += textModel.text.value; firstShown.complete(Unit) }
    coroutineScope { MirrorWidgetTextBlock(text, textModel, textWidget)(this) }
    // Three emissions give two updates: the repeat is dropped and null becomes "".
    assertEquals(listOf("Ln 1", ""), textValues)

    val iconModel = IconWidgetPresentationModel()
    coroutineScope { MirrorWidgetIconBlock(icon, iconModel, PredefinedWidgetModel("problems", iconModel))(this) }
    assertNull(iconModel.icon.value, "no client is connected")
    // With no client, the tooltip block returns null as well.
    assertNull(coroutineScope { WidgetTooltipTextBlock(text)(this) })

    // Registering a guest session is what makes the next runs mirror the icon and return the
    // tooltip.
    ClientSessionsManager.getInstance().registerSession(ClientAppSession(ClientId("guest"), ClientKind.GUEST))
    coroutineScope { MirrorWidgetIconBlock(icon, iconModel, PredefinedWidgetModel("problems", iconModel))(this) }
    // The BalloonError icon arrives with a width of 16.
    assertEquals(16, iconModel.icon.value!!.width)
    assertEquals("Go to line", coroutineScope { WidgetTooltipTextBlock(text)(this) })
    lifetime.terminate()
  }
}
