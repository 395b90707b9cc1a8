/*
 * Passes every mouse wheel event unchanged to the GraphComponent given at construction, which does
 * the actual wheel handling.
 */
package app.graph;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class MouseWheelForwarder implements MouseWheelListener
{
    private final GraphComponent component;

    MouseWheelForwarder(final GraphComponent component)
    {
        this.component = component;
    }

    public void mouseWheelMoved(final MouseWheelEvent evt)
    {
        component.mouseWheelMoved(evt);
    }
}
