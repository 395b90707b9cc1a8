/*
 * Ends drag tracking when a drag-and-drop operation finishes, whether dropped or cancelled, by
 * calling DragController.setCurrent with this listener's controller and null.
 */
package app.graph;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

class DragEndListener extends DragSourceAdapter
{
    private final DragController controller;

    DragEndListener(final DragController controller)
    {
        this.controller = controller;
    }

    public void dragDropEnd(final DragSourceDropEvent event)
    {
        DragController.setCurrent(controller, null);
    }
}
