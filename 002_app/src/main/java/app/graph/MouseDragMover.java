/*
 * Each time an action fires, scrolls the editor's canvas by the stored dx and dy. It then replays
 * the last mouse event as a drag at the same screen position, so drag handling continues against
 * the moved view. Nothing happens while the editor has no canvas.
 */
package app.graph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

final class MouseDragMover implements ActionListener
{
    private final GraphEditor editor;
    int dx;
    int dy;
    MouseEvent lastEvent;

    MouseDragMover(final GraphEditor editor)
    {
        this.editor = editor;
    }

    public void actionPerformed(final ActionEvent evt)
    {
        if (editor.canvas != null)
        {
            Point2D center = editor.canvas.getCenter();
            double zoom = editor.canvas.getZoom();
            // The shift is divided by three times the zoom, so dx 30 at zoom 2 moves the center by
            // 5 units.
            editor.canvas.setCenter(
                    (center.getX() + dx / (3 * zoom)),
                    (center.getY() + dy / (3 * zoom)));
            
            editor.canvas.refresh();

            if (lastEvent != null)
            {
                MouseEvent evnt = null;
                // While GraphEditor's shared flag is false, this tries the constructor that takes
                // a button. A LinkageError sets the flag, so this and every later call build the
                // event without a button and with time 0.
                if (!GraphEditor.isModernEventApi())
                    try {
                        evnt = new MouseEvent(
                                editor.canvas.getComponent(),
                                MouseEvent.MOUSE_DRAGGED,
                                evt.getWhen(),
                                lastEvent.getModifiers(),
                                lastEvent.getX(),
                                lastEvent.getY(),
                                lastEvent.getClickCount(),
                                lastEvent.isPopupTrigger(),
                                lastEvent.getButton());
                    } catch (LinkageError e) {
                        GraphEditor.setModernEventApi(true);
                    }

                if (GraphEditor.isModernEventApi())
                    evnt = new MouseEvent(
                            editor.canvas.getComponent(),
                            MouseEvent.MOUSE_DRAGGED,
                            0,
                            lastEvent.getModifiers(),
                            lastEvent.getX(),
                            lastEvent.getY(),
                            lastEvent.getClickCount(),
                            lastEvent.isPopupTrigger());

                editor.canvas.getComponent().dispatchEvent(evnt);
            }

        }
    }
}
