/*
 * Draws a vertical guide line through the tracker's origin and marks the origin. The line spans
 * from the origin to the mouse position and extends 60 units beyond each end.
 */
package app.graph;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

class GuideLinePainter implements Drawable
{
    private final GuideLineTracker tracker;
    private final layout.geom.Point newMouseCoordinates;

    GuideLinePainter(final GuideLineTracker tracker, final layout.geom.Point newMouseCoordinates)
    {
        this.tracker = tracker;
        this.newMouseCoordinates = newMouseCoordinates;
    }

    public void paint(final Graphics2D gfx)
    {
        double minY = Math.min(tracker.getOrigin().y, newMouseCoordinates.y);
        double maxY = Math.max(tracker.getOrigin().y, newMouseCoordinates.y);
        Line2D line = new Line2D.Double(tracker.getOrigin().x, minY - 60, tracker.getOrigin().x, maxY + 60);
        gfx.draw(line);

        Markers.drawMarker(gfx, tracker.getOrigin().x, tracker.getOrigin().y);
    }

    public Rectangle getBounds()
    {
        double minY = Math.min(tracker.getOrigin().y, newMouseCoordinates.y);
        double maxY = Math.max(tracker.getOrigin().y, newMouseCoordinates.y);
        // The rectangle is 20 wide around the origin's x and reaches 10 past each end of the line:
        // with origin y 100 and mouse y 40, the line runs from -20 to 160 and the bounds from -30
        // to 170.
        return new Rectangle((int)(tracker.getOrigin().x - 10), (int)(minY - 60 - 10), 20, (int)(maxY - minY + 140));
    }
}
