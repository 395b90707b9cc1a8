/*
 * Supplies minimum and maximum sizes for a given node realizer.
 */
package app.graph;

public interface NodeSizeProvider 
{

    public v.geom.Size getMinimumSize(NodeRealizer r);
    
    public v.geom.Size getMaximumSize(NodeRealizer r);
}
