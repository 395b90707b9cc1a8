/*
 * Paints the canvas's regular content and then draws one node again on top, but only while the
 * view's selection is active. That node is the hovered node when hovering is enabled and one is
 * set, and otherwise the selected node. The bounds grow to cover these nodes.
 */
package app.graph;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class SelectionOverlayPainter extends PaintableBase implements Drawable
{
    private final GraphView view;

    SelectionOverlayPainter(final GraphView view)
    {
        this.view = view;
    }

    public void paint(final Graphics2D gfx)
    {
        painterFor(getCanvas()).paint(gfx);

        // paint either the hovered node or else the selected node on top
        if (GraphView.isSelectionActive(view))
        {
            // The hover node is painted directly and the method returns, so the selected node is
            // not redrawn while a hover node exists.
            if (view.isHoverEnabled() && GraphView.getHoverNode(view) != null)
            {
                view.paintNode(gfx, GraphView.getHoverNode(view));
                return;
            }

            if (GraphView.getSelectedNode(view) != null)
            {
                // The selected node is a graph node, so its realizer is fetched from the graph
                // before painting.
                view.paintNode(gfx, view.getGraph().getRealizer(GraphView.getSelectedNode(view)));
            }
        }
    }

    public Rectangle getBounds()
    {
        Rectangle bounds = baseBounds();
        //add selected and hovered node bounds to calculated bounds
        if (GraphView.isSelectionActive(view))
        {
            if (GraphView.getSelectedNode(view) != null)
            {
                NodeRealizer realizer = view.getGraph().getRealizer(GraphView.getSelectedNode(view));
                bounds = bounds.union(view.boundsOf(realizer).getBounds()).getBounds();
            }
            if (view.isHoverEnabled() && GraphView.getHoverNode(view) != null)
            {
                v.geom.Rect hoverRect = GraphView.getHoverNode(view).getBounds();
                bounds.add(hoverRect.getX(), hoverRect.getY());
                bounds.add(hoverRect.getX() + hoverRect.getWidth(), 
                           hoverRect.getY() + hoverRect.getHeight());
            }
        }
        return bounds;
    }
}
