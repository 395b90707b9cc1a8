package com.jetbrains.thinclient.projectView.dnd

import java.awt.dnd.DragSourceDropEvent
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles the end of a project view drag: if the drop landed outside the IDE window,
 * builds a client file system drop request and runs it on the backend.
 */
internal class ThinClientDnDSourceDragDropEndHandler(private val dropEvent: DragSourceDropEvent,
                                                     private val source: ThinClientDnDSource,
                                                     private val attachedObject: Any) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a drop location or a root pane around the tree, there is nothing to do.
        val point = dropEvent.location ?: return
        val rootPane = SwingUtilities.getRootPane(source.pane.tree) ?: return

        // Converts in place from screen to root pane coordinates, which contains() expects; a
        // screen point (900,500) with the pane at (100,100) becomes (800,400).
        SwingUtilities.convertPointFromScreen(point, rootPane)
        // A drop inside the IDE window is handled elsewhere
        if (rootPane.contains(point)) return

        // The cast requires project view items; a null request means nothing is sent.
        val request = source.createProjectViewToClientFsDndRequest(attachedObject as ThinClientDndAttachedObject.ProjectViewItems)
            ?: return

        // The backend call runs on Dispatchers.Default, not on the caller's dispatcher.
        withContext(Dispatchers.Default) {
            scheduleRunDndActionOnBackend(request, source.pane)
        }
    }
}
