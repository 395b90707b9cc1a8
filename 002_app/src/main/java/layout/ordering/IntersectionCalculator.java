package layout.ordering;

import layout.geom.Point;

public interface IntersectionCalculator 
{
    /**
     * Both keys are plain strings, so any equal string finds the same data. The source and target
     * keys differ, so each end can be looked up separately.
     */
    public static final Object INTERSECTION_SOURCE_KEY = createSourceKey( );
    
    public static final Object INTERSECTION_TARGET_KEY = createTargetKey( );
    
	/**
	 * Calculates an intersection point for the given node and the line
	 * defined by the two given points.
	 * @param snr the realizer of the node.
	 * @param ipx the x coordinate of the first point.
	 * @param ipy the y coordinate of the first point.
	 * @param opx the x coordinate of the second point.
	 * @param opy the y coordinate of the second point.
	 * @return the intersection point.
	 */
	public Point calculate( LayoutNodeRealizer snr, double ipx, double ipy,
		double opx, double opy );

    static Object createSourceKey( )
    {
        return "y.layout.IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY";
    }

    static Object createTargetKey( )
    {
        return "y.layout.IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY";
    }
}
