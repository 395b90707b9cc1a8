/*
 * Holds an edge together with a mutable x and y copied from a Point at construction; getPoint
 * builds a new Point from the current values, and setPoint overwrites both at once.
 */
package app.renrevio;

import layout.geom.Point;
import app.reflect.Edge;

class EdgeAnchor
{
    private final Edge edge;
    private double x;
    private double y;

    public EdgeAnchor(Edge edge, Point p)
    {
        this.edge = edge;
        x = p.getX();
        y = p.getY();
    }

    public Edge getEdge() {
        return edge;
    }

    public double getX() {
        return x;
    }

    public void setX(double y) {
        this.x = y;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public Point getPoint()
    {
        return new Point(x, y);
    }

    public void setPoint(Point point)
    {
        x = point.getX();
        y = point.getY();
    }
}
