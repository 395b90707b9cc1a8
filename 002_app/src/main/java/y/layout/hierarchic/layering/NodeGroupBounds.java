package y.layout.hierarchic.layering;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Bounds and nodes of a node group.
 *
 */
final class NodeGroupBounds {
    /*
    * The bounds of this node group.
    */
    public Rectangle2D bounds;
    /*
    * The list of the nodes contained in this group.
    */
    public List nodes;
}
