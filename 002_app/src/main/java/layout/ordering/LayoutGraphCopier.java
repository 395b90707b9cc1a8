package layout.ordering;

import java.util.Map;

import layout.reflect.DefaultGraphCopier;
import app.reflect.Edge;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import layout.geom.Point;

/**
 * A graph copier for LayoutGraph instances that copies node sizes and
 * locations, edge points and, for LayoutGraphBuilder targets, port and path
 * styles. Other graphs are copied by a DefaultGraphCopier.
 */
public class LayoutGraphCopier 
    implements layout.core.GraphCopier
{
    // The fallback copier for non-LayoutGraph instances.
    private static final layout.core.GraphCopier fallbackCopier = 
        new DefaultGraphCopier( );
    
    public HierarchyNode copyNode( Graph graph, HierarchyNode node )
    {
        Graph g = node.getGraph( );
        // The branch depends on the source node's graph. The target graph is then cast to
        // LayoutGraph and must be one.
        if( g instanceof LayoutGraph )
        {
            LayoutGraph lg = (LayoutGraph) g;
            LayoutNodeRealizer oldRealizer = lg.getNodeRealizer( node );
            HierarchyNode newNode = graph.createNode( );
            LayoutGraph nlg = (LayoutGraph) graph;
            LayoutNodeRealizer newRealizer = nlg.getNodeRealizer( newNode );
            
            newRealizer.setSize( oldRealizer.getWidth( ), oldRealizer.getHeight( ) );
            newRealizer.setLocation( oldRealizer.getX( ), oldRealizer.getY( ) );
            
            copyNodeStyle( lg, node, nlg, newNode );
            return newNode;
        }
        
        return fallbackCopier.copyNode( graph, node );
    }

    /**
     * Copies the port styles of a node if the target graph is a
     * LayoutGraphBuilder.
     * @param source the source graph instance.
     * @param sourceNode the source node instance.
     * @param target the target graph instance.
     * @param targetNode the target node instance.
     * @see PortStyle
     */
    protected void copyNodeStyle( LayoutGraph source, 
        HierarchyNode sourceNode,  LayoutGraph target,
        HierarchyNode targetNode )
    {
        // if applicable, copy port styles.
        if( target instanceof LayoutGraphBuilder )
        {
            // Each style is copied through copyPortStyle, so by default the target gets new
            // PortStyle objects rather than the source's.
            PortStyle[ ] s = source.getPortStyles( sourceNode );
            LayoutGraphBuilder b = (LayoutGraphBuilder) target;
            PortStyle[] portStyles = new PortStyle[ s.length ];
            
            for( int i = 0; i < s.length; i++ )
            {
                portStyles[ i ] = copyPortStyle( s[ i ] );
            }
            
            b.setPortStyles( targetNode, portStyles );
        }
    }

    /**
     * Creates a new PortStyle instance with the values of the given one.
     * @param source the source port style instance.
     * @return the new port style instance.
     * @see PortStyle
     */
    protected PortStyle copyPortStyle( PortStyle source )
    {
        PortStyleCopy ps = new PortStyleCopy( );
        ps.setSide( source.getSide( ) );
        ps.setOffset( source.getOffset( ) );
        ps.setGroup( source.getGroup( ) );
        return ps;
    }
    
    public Edge copyEdge( Graph graph, HierarchyNode source, 
        HierarchyNode target, Edge edge )
    {
        Graph g = edge.getGraph( );
        if( g instanceof LayoutGraph )
        {
            // lg is the target graph, and source and target must be its nodes.
            LayoutGraph lg = (LayoutGraph) graph;
            Edge newEdge = lg.createEdge( source, target );
            
            EdgeRealizer newRealizer = lg.getEdgeRealizer( newEdge );
            
            LayoutGraph oldLg = (LayoutGraph) g;
            EdgeRealizer oldRealizer = oldLg.getEdgeRealizer( edge );

            // The end points are copied first, then the bends in their original order.
            newRealizer.setSourcePoint( oldRealizer.getSourcePoint( ) );
            
            newRealizer.setTargetPoint( oldRealizer.getTargetPoint( ) );
            
            for( int i = 0; i < oldRealizer.pointCount( ); i++ )
            {
                Point p = oldRealizer.getPoint( i );
                newRealizer.addPoint( p.getX( ), p.getY( ) );
            }
            
            copyEdgeStyle( oldLg, edge, lg, newEdge );
            
            return newEdge;
        }
        
        return fallbackCopier.copyEdge( graph, source, target, edge );
    }
    
    /**
     * Graphs created here are LayoutGraphBuilder instances, so copies made into them carry port
     * and path styles.
     */
    public Graph createGraph( )
    {
        return new LayoutGraphBuilder( );
    }

    /**
     * Copies the path styles of an edge if the target graph is a
     * LayoutGraphBuilder.
     * @param source the source graph instance.
     * @param sourceEdge the source edge instance.
     * @param target the target graph instance.
     * @param targetEdge the target edge instance.
     * @see PathStyle
     */
    protected void copyEdgeStyle( LayoutGraph source,
        Edge sourceEdge, LayoutGraph target, Edge targetEdge )
    {
        if( target instanceof LayoutGraphBuilder )
        {
            // if applicable, copy path styles.
            PathStyle[] s = source.getPathStyles( sourceEdge );
            LayoutGraphBuilder b = (LayoutGraphBuilder) target;
            PathStyle[] pathStyle = new PathStyle[ s.length ];
            
            for( int i = 0; i < s.length; i++ )
            {
                pathStyle[ i ] = copyPathStyle( s[ i ] );
            }
            
            b.setPathStyles( targetEdge, pathStyle );
        }
    }

    /**
     * Creates a new PathStyle instance with the values of the given one.
     * @param source the source path style instance.
     * @return the new path style instance.
     * @see PathStyle
     */
    protected PathStyle copyPathStyle( PathStyle source )
    {
        PathStyleCopy ps = new PathStyleCopy( );
        ps.setType( source.getType( ) );
        ps.setSpacing( source.getSpacing( ) );
        ps.setMinLength( source.getMinLength( ) );
        ps.setPriority( source.getPriority( ) );
        return ps;
    }

	/**
	 * No graph-level data is copied.
	 */
	public void copyGraphInfo( Graph source, Graph target )
	{
	    // intentionally empty
	}

	/**
	 * No node or edge mappings are recorded, so node2node and edge2edge stay as passed.
	 */
	public void copyGraphMappings( Graph source, Graph target, Map node2node,
		Map edge2edge )
	{
	    // intentionally empty
	}
}
