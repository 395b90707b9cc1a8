/*
 * Orders the groups named by a node data map along one line so that strongly linked groups end up
 * near each other. minimizeCrossingsWithDirection builds a small graph with one node per distinct
 * group key. assignGroupNodes and its two helpers give each pair of groups one weighted edge. The
 * method then runs several random starting orders, improves each by swapping neighbours while
 * crossingDelta reports a drop in the weighted sum of squared distances, and keeps the best
 * positions. It writes those positions back through setOrder on each key, so the keys must be
 * NodeSortKey objects.
 */
package layout.ordering;

import java.util.HashMap;
import java.util.Map;

import app.reflect.BoolNodeMap;
import app.reflect.Edge;
import app.reflect.EdgeCursor;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import app.reflect.IntEdgeMap;
import app.reflect.NodeCursor;
import app.reflect.NodeDataMap;
import app.reflect.NodeList;
import layout.core.BoolNodeMapFactory;
import layout.util.NodeSorter;
import layout.core.RandomSource;
import layout.ordering.checks.LayoutChecker;

/**
 * Places the groups given by a data provider on one line so that groups
 * with strong connections lie close to each other. Several random orders
 * are improved by swapping neighbours as long as the weighted sum of the
 * squared distances between connected groups decreases.
 */
public class CrossingReducer
{
    // Weighting modes
    
    /**
     * Weights between groups come from the edges of the graph only.
     */
    public static final byte SWEEP_DOWN = 0;

    /**
     * Weights between groups come from shared group nodes only.
     */
    public static final byte SWEEP_UP = 1;
    
    /**
     * Weights between groups come from both edges and shared group nodes.
     */
    public static final byte SWEEP_BOTH = 2;
    
    /**
     * Weight one shared parent group adds to a pair of groups, ten times what a single edge
     * between them adds.
     */
    private static final int DEFAULT_WEIGHT = 10;
    private static final int UNUSED_FLAG = 1;
    
    /**
     * All members are static, so instances are never needed.
     */
    private CrossingReducer()
    {
    }
    
    /**
     * Orders the groups of the graph using both weighting modes and five
     * random starting orders. The result is stored as the order value of
     * each group's <code>NodeSortKey</code>.
     */
    public static void minimizeCrossings( Graph g, NodeDataMap dp )
    {
        minimizeCrossingsWithDirection( g, dp, 5, SWEEP_BOTH );
    }

    /**
     * max is the number of random starting orders tried. dir picks which sources feed the pair
     * weights. With max of zero or less, bestPositions stays all zero and every group gets order
     * 0.
     */
    public static void minimizeCrossingsWithDirection( Graph g, NodeDataMap dp, int max,
                                              int dir )
    {
        if( g == null || dp == null )
        {
             return;
        }
        
        // gg lives only for this call: each node stands for one group, and groupData maps it back
        // to its NodeSortKey.
        Graph gg = new Graph( );
        IntEdgeMap weightData = gg.createEdgeMap( );
        BoolNodeMap groupData = gg.createNodeMap( );

        assignGroupNodes( gg, weightData, g, dp, groupData, dir );
        
        // Both arrays are indexed by a gg node's index(), so they assume gg numbers its nodes from
        // zero to nodeCount minus one.
        int[] positions = new int[ gg.nodeCount( ) ];
        int[] bestPositions = new int[ gg.nodeCount( ) ];
        // Starting at the maximum means the first run's sum replaces it, so bestPositions is
        // filled at least once when max is positive.
        double bestCrossingsSum = Double.MAX_VALUE;

        RandomSource rnd = new RandomSource( 7L );

        BoolNodeMap isFixed = BoolNodeMapFactory.fromArray( 
            new boolean[ gg.nodeCount( ) ] );
        NodeList upper = new NodeList( );
        NodeList lower = new NodeList( );

        for( NodeCursor nc = gg.nodes( ); nc.ok( ); nc.next( ) )
        {
            HierarchyNode n = nc.node( );
            // Movable groups go to upper. Fixed groups go to lower and are flagged true in
            // isFixed, which the swap test reads.
            if( ( (NodeSortKey) groupData.get( n ) ).isMovable( ) )
            {
                upper.add( n );
                isFixed.setBool( n, false );
            }
            else
            {
                lower.add( n );
                isFixed.setBool( n, true );
            }
        }
        
        HierarchyNode[] u = upper.toNodeArray( );
        HierarchyNode[] l = lower.toNodeArray( );
        
        // Only the fixed groups are sorted by degree. Their order survives all later steps, since
        // mergeSequences keeps it and two adjacent fixed groups are never swapped.
        NodeSorter.sort( l, 
            new NodeDegreeComparator( groupData ) );
        HierarchyNode[] merged = mergeSequences( u, l, rnd );

        for( int i = 0; i < max; i++ )
        {
            for( int count = 0; count < merged.length; count++ )
            {
                // Turns the array order into a position per group, for example merged = {C, A, B}
                // gives A position 1, B 2 and C 0.
                positions[ merged[ count ].index( ) ] = count;
            }
            
            double summedCrossings = totalCrossings( gg, weightData, positions );
            
            // swap neighbours until no swap lowers the sum any more
            boolean changed;
            do
            {
                changed = false;
                // Passes left to right over adjacent pairs and repeats the whole pass until a pass
                // makes no swap. A fixed group may still trade places with a movable neighbour.
                for( int k = 1; k < merged.length; k++ )
                {
                    // two fixed nodes keep their relative order
                    if( !isFixed.getBool( merged[ k - 1 ] ) 
                        || !isFixed.getBool( merged[ k ] ) )
                    {
                        double diff = crossingDelta( merged[ k - 1 ], 
                            merged[ k ], positions, weightData );
                        
                        // crossingDelta adds into an int, so any accepted swap lowers the sum by
                        // at least one. The sum of non-negative weights times squares cannot fall
                        // forever, so the loop ends.
                        if( diff < 0 )
                        {
                            // positions and merged are both updated so that later pairs in the
                            // same pass see the new layout.
                            positions[ merged[ k - 1 ].index( ) ]++;
                            positions[ merged[ k ].index( ) ]--;
                            
                            HierarchyNode f = merged[ k - 1 ];
                            merged[ k - 1 ] = merged[ k ];
                            merged[ k ] = f;
                            // The running sum is kept by adding deltas rather than calling
                            // totalCrossings again after each swap.
                            summedCrossings += diff;
                            
                            changed = true;
                        }
                    }
                }
            }
            while( changed );

            // A strict comparison, so on a tie the earlier run's positions are kept.
            if( bestCrossingsSum > summedCrossings )
            {
                for( int d = 0; d < positions.length; d++ )
                {
                    bestPositions[ d ] = positions[ d ];
                }
                
                bestCrossingsSum = summedCrossings;
            }

            // A fresh random order for the next run. It is also computed after the last run, where
            // it goes unused.
            merged = mergeSequences( u, l, rnd );
        }
        
        // Only the best positions are written back, even if a later run ended worse.
        for( NodeCursor nc2 = gg.nodes( ); nc2.ok( ); nc2.next( ) )
        {
            HierarchyNode n = nc2.node( );
            ( (NodeSortKey) groupData.get( n ) ).setOrder( 
                bestPositions[ n.index( ) ] );
        }
        
        // The maps are disposed and gg cleared once the orders are written, since gg is not
        // returned.
        gg.disposeMap( groupData );
        gg.disposeMap( weightData );
        gg.clear( );
    }

    /**
     * Shuffles the movable nodes and interleaves them randomly with the
     * fixed nodes, keeping the order of the fixed nodes.
     */
    private static HierarchyNode[] mergeSequences( HierarchyNode[] u, 
        HierarchyNode[] l, RandomSource rnd )
    {
        // u is shuffled in place, so each call starts from the order the last shuffle left.
        rnd.shuffle( u );
        HierarchyNode[] merged = new HierarchyNode[ u.length + l.length ];
        
        int i = 0, j = 0;
        int k = 0;
        
        while( k < merged.length )
        {
            // Picks from u with chance equal to its share of the remaining elements, which makes
            // every interleaving equally likely. For example, with 2 movable and 3 fixed left,
            // nextInt(5) < 2 happens 2 times in 5. Once one array is used up, the test always
            // selects the other, so neither index overruns.
            if( rnd.nextInt( u.length - i + 
                    l.length - j ) 
                    < u.length - i )
            {
                merged[ k ] = u[ i++ ];
            }
            else
            {
                merged[ k ] = l[ j++ ];
            }
                        
            k++;
        }
        
        return merged;
    }
    
    /**
     * Creates one smallG node per distinct non-null key, in the order keys first appear in bigG.
     * It then fills weights according to direction.
     */
    private static void assignGroupNodes( Graph smallG, IntEdgeMap weights,						
        Graph bigG, NodeDataMap dp, BoolNodeMap smallG2largeG, int direction )
    {
        Map groupMap = new HashMap( );
        for( NodeCursor nc = bigG.nodes( ); nc.ok( ); nc.next( ) )
        {
            HierarchyNode n = nc.node( );
            Object key = dp.get( n );
            // Nodes without a key get no group and drop out of the ordering.
            if( key != null && !groupMap.containsKey( key ) )
            {
                HierarchyNode m = smallG.createNode( );
                groupMap.put( key, m );
                smallG2largeG.set( m, key );
            }
        }
        
        // Shared by both accumulators and used only above the diagonal (row index below column
        // index). This way both weight sources add onto a single edge per group pair instead of
        // creating parallel edges.
        Edge[][] edgeMatrix = new Edge[ smallG.nodeCount( ) ][ smallG.nodeCount( ) ];
        
        if( direction == SWEEP_UP || direction == SWEEP_BOTH )
        {
            accumulateGroupWeights( bigG, smallG, dp, groupMap, weights, 
                edgeMatrix );
        }
       
        if( direction == SWEEP_DOWN || direction == SWEEP_BOTH )
        {
            accumulateEdgeWeights( bigG, smallG, dp, groupMap, weights, 
                edgeMatrix );
        }    
    }

    /**
     * Adds 1 per bigG edge between two different groups, regardless of the edge's direction. For
     * example, three edges from group A to group B and one back give the A–B edge a weight of 4.
     */
    private static void accumulateEdgeWeights( Graph bigG, Graph smallG, 
        NodeDataMap dp, Map groupMap, IntEdgeMap weights, Edge[][] edgeMatrix )
    {
        HierarchyNode[] smallNodes = smallG.getNodeArray( );
        
        for( EdgeCursor ec = bigG.edges( ); ec.ok( ); ec.next( ) )
        {
            Edge e = ec.edge( );
            Object ga = dp.get( e.source( ) );
            Object gb = dp.get( e.target( ) );
                               
            if( ga != null && gb != null )
            {
                HierarchyNode m0 = (HierarchyNode) groupMap.get( ga );
                 HierarchyNode m1 = (HierarchyNode) groupMap.get( gb );
                
                 // Edges inside one group do not affect the order and are skipped.
                 if( m0 != m1 )
                 {
                     int p = Math.min( m0.index( ), m1.index( ) );
                     int q = Math.max( m0.index( ), m1.index( ) );
                
                    if( edgeMatrix[ p ][ q ] == null )
                    {
                        edgeMatrix[ p ][ q ] = smallG.createEdge( 
                            smallNodes[ p ], smallNodes[ q ] );
                        weights.setInt( edgeMatrix[ p ][ q ], 1 );
                    }
                    else
                    {
                        weights.setInt( edgeMatrix[ p ][ q ], 
                            weights.getInt( edgeMatrix[ p ][ q ] ) + 1 );
                    }
                 }            
            }
        }
    }

    /**
     * For every group node in bigG, collects the distinct groups of its non-group children and
     * adds DEFAULT_WEIGHT to each pair of them.
     */
    private static void accumulateGroupWeights( Graph bigG, Graph smallG, 
        NodeDataMap dp, Map groupMap, IntEdgeMap weights, Edge[][] edgeMatrix )
    {
        // Without an applicable LayoutChecker, this weight source contributes nothing, even for
        // SWEEP_UP.
        if( !LayoutChecker.isApplicable( bigG ) )
        {
            return;
        }

        LayoutChecker checker = new LayoutChecker( bigG );
        BoolNodeMap visited = smallG.createNodeMap( );

        for( NodeCursor nc = bigG.nodes( ); nc.ok( ); nc.next( ) )
        {
            HierarchyNode n = nc.node( );
            if( checker.isGroup( n ) )
            {
                // collect the groups of all non-group children
                NodeList opposites = new NodeList( );
                for( NodeCursor nc2 = checker.getChildren( n ).nodes( ); 
                                 nc2.ok( ); nc2.next( ) )
                {
                    HierarchyNode n2 = nc2.node( );
                                        
                    if( !checker.isGroup( n2 ) )
                    {
                        Object key = dp.get( n2 );
                        
                        if( key != null )
                        {
                            HierarchyNode m = (HierarchyNode) groupMap.get( key );
                            
                            // visited stops one group from being listed twice when several
                            // children share it. Otherwise a pair would gain the weight more than
                            // once per parent.
                            if( !visited.getBool( m ) )
                            {
                                opposites.add( m );
                                visited.setBool( m, true );
                            }
                        }
                    }    
                }
                
                HierarchyNode[] o = opposites.toNodeArray( );
                // Every unordered pair is handled once. For example, children in groups A, B and C
                // give A–B, A–C and B–C each +10. A single group gives no pair.
                for( int i = 0; i < o.length - 1; i++ )
                {
                    HierarchyNode m = o[ i ];
                    
                    for( int j = i + 1; j < o.length; j++ )
                    {
                        HierarchyNode m2 = o[ j ];
                        
                        HierarchyNode first = m.index( ) < m2.index( ) ? m : m2;
                        HierarchyNode second = m.index( ) < m2.index( ) ? m2 : m;
                        
                        if( edgeMatrix[ first.index( ) ][ second.index( ) ] == 
                            null )
                        {
                            edgeMatrix[ first.index( ) ][ second.index( ) ] = 
                                smallG.createEdge( first, second );
                            weights.setInt( edgeMatrix[ first.index( ) ][ 
                                second.index( ) ], DEFAULT_WEIGHT );
                        }
                        else
                        {
                            Edge target = edgeMatrix[ first.index( ) ][
                                second.index( ) ];
                            weights.setInt( target, weights.getInt( target ) + 
                                 DEFAULT_WEIGHT );
                        }
                    }
                }
                
                // Clears only the flags set for this parent, so the next parent starts with an
                // empty visited set without resetting the whole map.
                for( NodeCursor nc3 = opposites.nodes( ); nc3.ok( );
                         nc3.next( ) )
                {
                    visited.setBool( nc3.node( ), false );
                }
            }
        }
        
        checker.dispose( );
        smallG.disposeMap( visited );
    }

    /**
     * Change of the weighted sum when node a moves one place right and
     * node b one place left.
     */
    private static double crossingDelta( HierarchyNode a, HierarchyNode b, 
        int[] positions, NodeDataMap weights )
    {
        // Only the edges at a and b matter, because every other group keeps its place. b must sit
        // directly right of a, as the caller guarantees.
        int delta = 0;
        
        int x0 = positions[ a.index( ) ];
        int x1 = positions[ b.index( ) ];
        
        EdgeCursor ec;
        Edge e;
        int y0;
        
        for( ec = a.edges( ); ec.ok( ); ec.next( ) )
        {
            e = ec.edge( );
            y0 = positions[ e.opposite( a ).index( ) ];
        
            // The edge between a and b is skipped: after the swap they are still one apart, so its
            // cost does not change. For example, with a at 2 and a weight-10 edge to position 5,
            // the term is 10 × ((3−5)² − (2−5)²) = 10 × (4 − 9) = −50.
            if( y0 != x1 )
            {
                delta += weights.getInt( e ) * 
                    ( squaredDistance( x0 + 1, y0 ) - squaredDistance( x0, y0 ) );
            }
        }

        for( ec = b.edges( ); ec.ok( ); ec.next( ) )
        {
            e = ec.edge( );
            y0 = positions[ e.opposite( b ).index( ) ];

            // b moves one place left, to x0, and the a–b edge is again left out.
            if( y0 != x0 )
            {
                delta += weights.getInt( e ) * 
                    ( squaredDistance( x1 - 1, y0 ) - squaredDistance( x1, y0 ) );
            }
        }
        
        return delta;
    }
    
    private static double totalCrossings( Graph g, NodeDataMap weights, int[] positions )
    {
        double sum = 0d;
        
        for( NodeCursor nc = g.nodes( ); nc.ok( ); nc.next( ) )
        {
            HierarchyNode n = nc.node( );
            int x0 = positions[ n.index( ) ];
            
            // Only out-edges are summed, so each edge counts once. For example, a weight-11 edge
            // between positions 0 and 3 adds 11 × 9 = 99.
            for( EdgeCursor ec = n.outEdges( ); ec.ok( ); ec.next( ) )
            {
                Edge e = ec.edge( );
                int x = positions[ e.target( ).index( ) ];

                sum += weights.getInt( e ) * squaredDistance( x0, x );
            }
        }
        
        return sum;
    }

    private static double squaredDistance( int x, int y )
    {
        return Math.pow( Math.abs( x - y ), 2 );
    }
}
