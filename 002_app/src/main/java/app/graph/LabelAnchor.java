package app.graph;

/**
 * Label anchor described by an index, an angle, a distance, a side and an
 * offset, together with the bounds computed for it.
 */
public class LabelAnchor
{
    private final int index;
    private final double angle;
    private final double distance;
    private final double offset;
    private final boolean flipped;
    private final byte side;
    private v.geom.Box bounds;
    
    
    /**
     * @param index the index of the anchor
     * @param angle the angle of the anchor
     * @param distance the distance; its absolute value is stored
     * @param flipFromOutsideToInside whether the anchor is flipped
     * @param side the side of the anchor
     * @param offset the offset of the anchor
     */
    public LabelAnchor(int index, double angle, double distance, boolean flipFromOutsideToInside, byte side, double offset)
    {
        this.index = index;
        this.angle = angle;
        // Only the magnitude is kept: a distance of -5 is stored and returned as 5.
        this.distance = Math.abs(distance);
        this.flipped = flipFromOutsideToInside;
        this.side = side;
        this.offset = offset;
    }

    LabelAnchor(double distance, double offset)
    {
        // Uses index 0, angle 0, not flipped and side ANCHOR_FIRST.
        this(0, 0.0, distance, false, ANCHOR_FIRST, offset);
    }
    
    /**
     * @return the index specified at creation time
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @return the angle specified at creation time
     */
    public double getAngle()
    {
        return angle;
    }

    /**
     * @return the absolute value of the distance specified at creation time
     */
    public double getDistance()
    {
        return distance;
    }

    /**
     * @return whether the anchor is flipped
     */
    public boolean isFlipped()
    {
        return flipped;
    }

    /**
     * @return the side specified at creation time
     */
    public byte getSide()
    {
        return side;
    }

    /**
     * @return the offset specified at creation time
     */
    public double getOffset()
    {
        return offset;
    }

    /**
     * Stores a box from (left, top) to (right, bottom); getBounds returns null until this has been
     * called.
     */
    void setBounds(double left, double top, double right, double bottom)
    {
        bounds = new v.geom.Box(new layout.geom.Point(left, top), new layout.geom.Point(right, bottom));
    }

    v.geom.Box getBounds()
    {
        return bounds;
    }


    /**
     * Side codes for the side parameter: first, middle and last.
     */
    public static final byte ANCHOR_FIRST = 0;

    public static final byte ANCHOR_MIDDLE = 1;

    public static final byte ANCHOR_LAST = 2;

}
