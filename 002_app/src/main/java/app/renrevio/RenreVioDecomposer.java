/*
 * Decides whether a graph reduces, by repeated series and parallel merges, to one edge leaving its
 * unique source, and can record each merge as nodes and edges of a separate decomposition graph.
 * decompose reduces the whole graph at once, or, given a DecompositionState for a graph
 * LayoutChecker rejects, once per root of the checker while a NodeSelection selects that root's
 * nodes. reduceGraph orders the nodes topologically and lets buildChains fill the first, last and
 * totalDegree arrays indexed by that order. It then merges nodes taken from a stack and from span
 * buckets, calling insertDummyNodes per merge when nodes are to be added.
 */
package app.renrevio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.algo.GraphOrdering;
import layout.ordering.checks.LayoutChecker;
import app.reflect.BoolNodeMap;
import app.reflect.Edge;
import app.reflect.EdgeCursor;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import app.reflect.NodeCursor;
import app.reflect.NodeDataMap;
import app.reflect.NodeList;
import app.reflect.NodeStack;
import layout.core.BoolNodeMapFactory;
import app.util.NodeSelection;

/**
 * Provides a method which tests whether a given graph is
 * series-parallel.
 */
class RenreVioDecomposer
{
    // data provider key for the map that assigns each decomposition node
    // its DecompositionInfo.
    static final String decompositionKey =
        "y.layout.renrevio.RenreVioGraph.DECOMPOSITION_NODES_DPKEY";

    /**
     * Determines whether the specified graph can be recursively reduced
     * to a single edge (s, t) or not.
     * @param graph the graph in question
     * @return <code>true</code> if the graph can be reduced to a single edge;
     * <code>false</code> otherwise.
     */
    public static boolean isRenreVio( final Graph graph )
    {
        final DecompositionState decompState =
            new DecompositionState( graph, null );

        // With a null decomposition graph, addNodes is false in decompose, so only the yes/no
        // answer is computed and insertDummyNodes is never reached.
        final boolean res = decompose( graph, null, decompState );
        // Both release calls run after the result is stored, so the state is released on success
        // and failure alike, the graph-specific release first.
        decompState.release( graph );
        decompState.release();
        return res;
    }

    /**
     * Decomposes the given graph and, if a decomposition graph is given,
     * adds decomposition nodes to it.
     *
     * @return <code>true</code> if the graph is series parallel;
     * <code>false</code> otherwise.
     */
    public static boolean decompose(
        final Graph graph, final Graph decomposition,
        final DecompositionState decompState )
    {
        // addNodes gates every write to the decomposition graph below, including cleanup on
        // failure, so a null decomposition is never touched.
        final boolean addNodes = (decomposition != null);
        if( addNodes )
        {
            // Clearing first means a repeated call starts from an empty decomposition; the map
            // stored under decompositionKey is what insertDummyNodes fetches to keep a
            // DecompositionInfo per created node.
            decomposition.removeDecompositionNodes();
            decomposition.addDataProvider( decompositionKey
                , BoolNodeMapFactory.create() );
        }

        // Maps a NodePair of original nodes to the decomposition node currently standing for that
        // pair; one map serves every reduceGraph call of this decomposition, so later merges can
        // attach to nodes built by earlier ones.
        final Map dummyNodes = new HashMap();

        // A null state leaves no checker to split the graph, so the whole graph is reduced in one
        // pass, as it also is when LayoutChecker accepts it; otherwise each root in the checker's
        // list is handled separately.
        if( decompState == null || LayoutChecker.isValid( graph ) )
            return reduceGraph( graph, decomposition, dummyNodes, addNodes );
        else
        {
            return decomposeRecursive( graph, decomposition, addNodes
                , dummyNodes, decompState );
        }
    }

    private static boolean decomposeRecursive(
        final Graph graph, final Graph decomposition,
        final boolean addNodes, final Map dummyNodes,
        final DecompositionState decompState )
    {
        int DEBUG = Flags.DEBUG;
        final LayoutChecker checker = decompState.checker();
        final NodeList rootList =
            DecompositionState.createRootList( checker );
        rootList.add( checker.getRoot() );
        // init receives the filled root list before the loop, so every nodesFor lookup below
        // happens after the state has seen all roots.
        decompState.init( graph, checker, rootList );

        // begin is paired with end both on the normal exit and on the reduceGraph failure path.
        final NodeSelection ns = new NodeSelection( graph );
        ns.begin();
        final NodeCursor rootNodes = rootList.nodes();
        while( rootNodes.ok() )
        {
            final HierarchyNode tempRoot = rootNodes.node();
            final NodeList mergeNodes =
                decompState.nodesFor( tempRoot, checker );
            // The root's merge nodes are selected before reduceGraph runs and unselected after it,
            // so each root's selection is undone before the next root is selected.
            ns.select( mergeNodes, true );

            // possibly compute additional decomposition nodelist
            final NodeList decompNodes =
                decompState.nodesFor( tempRoot );
            if( DEBUG != 0 )
                return true;
            if( decompNodes != null )
            {
                ns.select( decompNodes, true );
                // A two-node list stands for a single link; the edge found between its first and
                // last node is marked in the selection as well.
                if( decompNodes.size() == 2 )
                {
                    // mark the edge between the two decomposition nodes
                    final HierarchyNode first = decompNodes.first();
                    final Edge spqEdge = first.findEdge( decompNodes.last() );
                    ns.mark( spqEdge );
                }
            }
            // An empty graph has nothing to reduce and counts as success for this root.
            if( !graph.isEmpty() )
            {
                // The first root whose reduction fails ends the whole decomposition: the selection
                // is closed and all decomposition nodes built so far, also by earlier roots, are
                // removed.
                if( !reduceGraph( graph, decomposition, dummyNodes, addNodes ) )
                {
                    ns.end();
                    if( addNodes )
                        decomposition.removeDecompositionNodes();
                    return false;
                }
            }

            ns.unselect( mergeNodes );
            if( decompNodes != null ) ns.unselect( decompNodes );
            rootNodes.next();
            if( DEBUG != 0 ) break;
        }
        ns.end();
        // Reached only when every root either reduced successfully or had an empty graph.
        return true;
    }

    /*
     * Tries to reduce the graph along its ordering until only two nodes remain.
     */
    private static boolean reduceGraph(
        final Graph graph, final Graph decomposition, final Map dummyNodes,
        final boolean addNodes )
    {
        int DEBUG = Flags.DEBUG;
        // All arrays below are indexed by a node's position in the topological order, so they have
        // exactly one slot per node.
        final int nodeCount = graph.nodeCount();
        final int[] intOrder = new int[nodeCount];
        // Get a topological ordering for the graph.
        if ( !GraphOrdering.computeOrder( graph, intOrder ) )
            return false;

        // The first computeOrder call decides whether an order exists at all; the second fills
        // indices, read with getInt, which every later lookup uses to turn a node into an array
        // slot.
        final BoolNodeMap indices = BoolNodeMapFactory.create();
        // the indices map maps each node to its index in that ordering
        GraphOrdering.computeOrder( graph, intOrder, indices );

        // A reducible graph needs exactly one node without incoming edges; buildChains starts
        // there and isLastEdge expects it as the entry of the final node.
        final HierarchyNode uniqueSource = findUniqueSource( graph );

        // maps an original topological index to the first node
        final HierarchyNode first[] = new HierarchyNode[nodeCount];
        // maps an original topological index to the last node
        final HierarchyNode last[] = new HierarchyNode[nodeCount];
        // maps an original topological index to the in + out degree
        final int totalDegree[] = new int[nodeCount];

        // Either failure rejects the graph before any merge, after clearing the decomposition
        // graph.
        if ( uniqueSource == null
            || !buildChains( uniqueSource, first, last, totalDegree, indices ) )
        {
            if( addNodes )
                decomposition.removeDecompositionNodes();
            return false;
        }

        int index;
        int current;

        // Stack of nodes we'll have to check...
        final NodeStack checkfirst = new NodeStack();
        // checkfirstSet is never cleared, so each node is pushed onto checkfirst at most once
        // during the whole reduction, even if it qualifies again later.
        final HashSet checkfirstSet = new HashSet();
        // One bucket per span: slot k holds nodes whose chain runs from their first to their last
        // node across k positions of the order; a bucket is created on its first push.
        final NodeStack checklast[] = new NodeStack[nodeCount];

        // Place all valid nodes on the stack
        final EdgeCursor mEdges = graph.edges();

        // Seeds the work lists from the edges: an edge's source node is a candidate only if it has
        // exactly one incoming and one outgoing edge, that is, it sits inside a single path step.
        while( true )
        {
            if( mEdges.ok() )
            {
                Edge e = mEdges.edge();
                HierarchyNode s = e.source();
                HierarchyNode t = e.target();

                index = indices.getInt( s );

                current = s.inDegree();
                if( DEBUG != 0 ) break;

                queued:
                {
                    if ( current == 1 && s.outDegree() == 1 ) {
                        // If the node is the recorded entry of its successor it goes onto
                        // checkfirst, unless already queued; otherwise it is bucketed by span when
                        // its chain ends at this successor.
                        if ( s == first[indices.getInt( t )] ) {
                            if ( !checkfirstSet.add( s ) )
                                break queued;
                            checkfirst.push( s );
                            if ( DEBUG == 0 )
                                break queued;
                        }

                        if ( last[index] == t ) {
                            // Example: first at index 1 and last at index 4 put the node into
                            // checklast[3].
                            current = indices.getInt( last[index] ) - indices.getInt( first[index] );
                            if ( checklast[current] == null ) {
                                checklast[current] = new NodeStack();
                            }
                            checklast[current].push( s );
                        }
                    }
                }
                mEdges.next();
                if( DEBUG == 0 ) continue;
            }
            // Once the edge cursor is exhausted, current is set so the count of remaining nodes
            // starts at nodeCount; each accepted merge later subtracts one.
            current = nodeCount;
            break;
        }
        int currentNodesLeft = current;
        // index is the bucket scan position; it only grows during the reduction, so buckets below
        // it are not revisited.
        index = 0;

        //we add edges within the reduce virtual node cycle
        reduction:
        while( true )
        {
            // Nodes on checkfirst are always taken before any span bucket is scanned.
            int modified = checkfirst.isEmpty() ? 1 : 0;
            while( true )
            {
                int limit = 0;
                int ready;
                if( modified != 0 )
                {
                    modified = index;
                    if( DEBUG != 0 )
                        continue;
                    limit = nodeCount;
                    ready = 0;
                }
                else
                {
                    ready = 1;
                }
                search:
                while( true )
                {
                    if( ready != 0 )
                    {
                        HierarchyNode reduceNode = null;
                        found:
                        {
                            if( !checkfirst.isEmpty() )
                            {
                                reduceNode = (HierarchyNode) checkfirst.pop();
                                if( DEBUG == 0 )
                                    break found;
                            }
                            // Scans buckets from index upward for the smallest span holding a
                            // valid candidate; when index reaches nodeCount, reduceNode stays null
                            // and the outer loop re-enters with modified equal to limit, which
                            // ends the search.
                            while( reduceNode == null )
                            {
                                modified = index;
                                limit = nodeCount;
                                if( DEBUG != 0 )
                                {
                                    ready = 0;
                                    continue search;
                                }
                                if( modified >= limit )
                                    break;
                                skip:
                                {
                                    if( checklast[index] != null
                                        && !checklast[index].isEmpty() )
                                    {
                                        candidates:
                                        while( !checklast[index].isEmpty() )
                                        {
                                            final HierarchyNode s =
                                                (HierarchyNode) checklast[index].pop();
                                            do
                                            {
                                                // Entries can be stale: a node never reached by
                                                // buildChains has no visitor, and a node whose span
                                                // changed after it was pushed no longer matches this
                                                // bucket; both are dropped.
                                                if( s.getVisitor() == null
                                                    || indexOf( indices, last[indexOf( indices, s )] )
                                                    - indexOf( indices, first[indexOf( indices, s )] ) != index )
                                                    continue candidates;
                                                reduceNode = s;
                                            }
                                            while( DEBUG != 0 );
                                            if( DEBUG != 0 )
                                                break skip;
                                            break;
                                        }
                                        // Loops back with the same index: a found node ends the
                                        // scan, while a bucket emptied of stale entries falls
                                        // through to index++ on the next pass.
                                        continue;
                                    }
                                }
                                //no reductions found with current index
                                index++;
                                if( DEBUG != 0 )
                                    break;
                            }
                        }
                        if( reduceNode == null )
                            continue reduction;

                        // reduceNode lies on a chain from firstn to lastn; the merge removes it
                        // and links firstn to lastn directly.
                        final int nodeIndex = indexOf( indices, reduceNode );
                        final HierarchyNode firstn = first[nodeIndex];
                        final HierarchyNode lastn = last[nodeIndex];

                        final int firstnIndex = indices.getInt( firstn );
                        final int lastnIndex = indices.getInt( lastn );
                        // True when firstn and lastn are already joined by another link, either as
                        // lastn's entry or as firstn's last successor, so the merge yields a
                        // parallel pair rather than a new series link.
                        final boolean parallelLinks = firstn == first[lastnIndex] || lastn == last[firstnIndex];
                        reroute:
                        {
                            // Series case where reduceNode was lastn's entry: lastn now enters
                            // from firstn.
                            if( (!parallelLinks) && reduceNode == first[lastnIndex] )
                            {
                                first[lastnIndex] = firstn;
                                currentNodesLeft--;
                                if( !addNodes )
                                    break reroute;

                                //reroute edges
                                insertDummyNodes(
                                    decomposition, reduceNode, firstn, lastn, false, dummyNodes );
                                if( DEBUG == 0 )
                                    break reroute;
                            }

                            // Series case where reduceNode is not lastn's entry: accepted only if
                            // firstn is the entry of its own last successor, in which case
                            // firstn's last link moves to lastn; any other shape rejects the
                            // graph.
                            if( (!parallelLinks) && reduceNode != first[lastnIndex] )
                            {
                                if( firstn == first[indexOf( indices, last[firstnIndex] )] )
                                {
                                    // we just reroute edges
                                    last[firstnIndex] = lastn;
                                    currentNodesLeft--;
                                    if( !addNodes )
                                        break reroute;
                                    insertDummyNodes(
                                        decomposition, reduceNode, firstn, lastn, false, dummyNodes );
                                    if( DEBUG == 0 )
                                        break reroute;
                                }

                                //no valid edge reduction possible stop reduction
                                if( addNodes )
                                    decomposition.removeDecompositionNodes();

                                return false;
                            }

                            // Parallel case: the two links between firstn and lastn collapse into
                            // one, so each end loses one degree, which is what can bring an end
                            // node down to 2 and queue it below.
                            if( parallelLinks && reduceNode != first[lastnIndex] )
                            {
                                totalDegree[firstnIndex] -= 1;
                                totalDegree[lastnIndex] -= 1;
                                currentNodesLeft--;

                                if( !addNodes )
                                    break reroute;
                                insertDummyNodes(
                                    decomposition, reduceNode, firstn, lastn, true, dummyNodes );
                                if( DEBUG == 0 )
                                    break reroute;
                            }

                            // A parallel link where reduceNode is still lastn's entry cannot be
                            // collapsed, so the whole graph is rejected.
                            if( parallelLinks && reduceNode == first[lastnIndex] )
                            {
                                if( addNodes )
                                    decomposition.removeDecompositionNodes();
                                return false; // reverse virtual edge
                            }
                        }
                        // Bypasses reduceNode if it was firstn's last successor, so later span
                        // computations see the chain ending at lastn.
                        if( last[firstnIndex] == reduceNode ) {
                            last[firstnIndex] = lastn;
                        }

                        queueFirst:
                        {
                            // An end node with degree 2 and both links known has become a
                            // pass-through node and is queued like the seeds: onto checkfirst if
                            // it is the entry of its last successor, otherwise into the bucket of
                            // its span.
                            if( totalDegree[firstnIndex] == 2
                                && first[firstnIndex] != null
                                && last[firstnIndex] != null )
                            {
                                if( firstn == first[indexOf( indices, last[firstnIndex] )] )
                                {
                                    if( !checkfirstSet.add( firstn ) )
                                        break queueFirst;
                                    checkfirst.push( firstn );
                                    if( DEBUG == 0 )
                                        break queueFirst;
                                }

                                //virtual edge became a valid reduce node
                                current = indexOf( indices, last[firstnIndex] ) - indexOf( indices, first[firstnIndex] );
                                if( checklast[current] == null ) {
                                    checklast[current] = new NodeStack();
                                }
                                checklast[current].push( firstn );
                            }
                        }

                        // Same test for lastn; every outcome returns to the top of the reduction
                        // loop to pick the next node.
                        if( totalDegree[lastnIndex] != 2
                            || first[lastnIndex] == null
                            || last[lastnIndex] == null )
                            continue reduction;

                        if( lastn == first[indexOf( indices, last[lastnIndex] )] )
                        {
                            if( !checkfirstSet.add( lastn ) )
                                continue reduction;
                            checkfirst.push( lastn );
                            if( DEBUG == 0 )
                                continue reduction;
                        }
                        //virtual edge became a valid reduce node
                        current = indexOf( indices, last[lastnIndex] ) - indexOf( indices, first[lastnIndex] );
                        if( checklast[current] == null ) {
                            checklast[current] = new NodeStack();
                        }
                        checklast[current].push( lastn );
                        if( DEBUG == 0 )
                            continue reduction;
                    }
                    else if( modified < limit )
                    {
                        ready = 1;
                        continue;
                    }
                    // Reached once checkfirst is empty and the bucket scan has passed nodeCount,
                    // so no merge is left and only the counters decide.
                    return isLastEdge( currentNodesLeft, uniqueSource, first );
                }
            }
        }
    }

    /*
     * The method builds up an virtual edge representation for graph size nodes
     */
    private static boolean buildChains(
        final HierarchyNode start, final HierarchyNode[] first,
        final HierarchyNode[] last, final int[] totalDegree,
        final BoolNodeMap indices )
    {
        int DEBUG = Flags.DEBUG;

        //buildup the checkeable virtual edges
        final NodeStack toProcess = new NodeStack();
        // Walks from the unique source along successor edges with a stack; a node is pushed only
        // when it is first found, at which point its first entry is set to the node that found it,
        // so each reachable node is pushed once.
        toProcess.add( start );
        nextNode:
        while( !toProcess.isEmpty() ) {
            final HierarchyNode resultHn = (HierarchyNode) toProcess.pop();
            final int current = indexOf( indices, resultHn );
            // Degrees are recorded for the popped node and for each successor; nodes not reachable
            // from start keep zero in totalDegree.
            totalDegree[current] = resultHn.degree();
            // The visitor marks the node as reached; the reduction later drops bucket candidates
            // whose visitor is null.
            resultHn.setVisitor( new NodeLabelling( indices ) );

            HierarchyNode treated = resultHn;
            nextCursor:
            while( true ) {
                final NodeCursor mChecklegality = treated.successors();
                do {
                    if( !mChecklegality.ok() )
                        continue nextNode;
                    final HierarchyNode t = mChecklegality.node();

                    final int y = indexOf( indices, t );
                    totalDegree[y] = t.degree();
                    treated = first[y];
                    if( DEBUG != 0 || DEBUG != 0 )
                        continue nextCursor;
                    linked:
                    {
                        // First discovery of t: this node becomes t's entry and t is scheduled;
                        // last[current] is set only if still empty, so it then holds the first
                        // successor.
                        if( treated == null ) {
                            first[y] = resultHn;
                            toProcess.add( t );
                            if( last[current] != null )
                                break linked;
                            last[current] = t;
                            if( DEBUG == 0 )
                                break linked;
                        }
                        // t already had an entry: if this node has no last successor yet, t
                        // becomes it.
                        if( last[current] == null ) {
                            last[current] = t;
                            if( DEBUG == 0 )
                                break linked;
                        }
                        // every further successor must start at this node
                        if( resultHn != first[indexOf( indices, last[current] )] ) {
                            return false;
                        }
                        // The newest successor replaces the previous one, so last[current] ends as
                        // the last successor the cursor visits.
                        last[current] = t;
                        if( DEBUG != 0 ) {
                            return false;
                        }
                    }
                    mChecklegality.next();
                } while( DEBUG == 0 );
                return true;
            }
        }
        return true;
    }

    /**
     * Reads the topological index kept in the indices map, used wherever a node taken from first
     * or last must become an array slot.
     */
    private static int indexOf( final BoolNodeMap indices, final HierarchyNode n )
    {
        return indices.getInt( n );
    }

    /*
     * Returns the only node without incoming edges, or null if there is
     * none or more than one
     */
    public static HierarchyNode findUniqueSource( final Graph graph ) {
        // Example: with in-degrees 0, 1, 0 the second zero resets source to null and stops the
        // scan, so null is returned; with no zero at all, source also stays null.
        int DEBUG = Flags.DEBUG;
        HierarchyNode source = null;
        NodeCursor mNodes = graph.nodes();
        HierarchyNode resultHn;

        while( mNodes.ok() ) {
            final HierarchyNode n = mNodes.node();
            resultHn = n;
            if( DEBUG != 0 ) {
                return resultHn;
            }
            if( resultHn.inDegree() == 0 ) {
                if( source != null ) {
                    source = null;
                    break; //spqr has at most one source
                }
                source = n;
                if( DEBUG != 0 ) {
                    source = null;
                    break;
                }
            }
            mNodes.next();
            if( DEBUG != 0 ) {
                break;
            }
        }
        return source;
    }

    /**
     * Example: for a path s, a, t in that order the single merge of a sets first[2] to s and
     * leaves two nodes, so the test holds; any other count, or another entry for the last node,
     * means no reduction to one edge.
     */
    private static boolean isLastEdge( final int totalnodesleft, final HierarchyNode uniquesource, final HierarchyNode[] first ) {
        // two nodes are left and the entry of the last node is the unique source
        return totalnodesleft == 2
            && first[first.length - 1].equals( uniquesource );
    }

    /**
     * Records one merge in the decomposition graph: a type 1 node for the new link (source,
     * target) gets edges to nodes for its halves (source, original) and (original, target), and
     * for a parallel merge a type 2 node also joins it with the node already standing for (source,
     * target).
     */
    private static void insertDummyNodes(
        final Graph graph, final HierarchyNode original,
        final HierarchyNode source, final HierarchyNode target,
        final boolean parallel, final Map dummyNodes )
    {
        int DEBUG = Flags.DEBUG;
        // insert decomposition nodes (if necessary)
        final BoolNodeMap decompNodes =
            (BoolNodeMap) graph.getDataProvider( decompositionKey );
        final NodePair pair = new NodePair( source, target );
        HierarchyNode existingNode;
        existing:
        {
            // The node standing for (source, target) before this merge: the one recorded earlier,
            // else a new type 0 node when the original graph has a direct edge from source to
            // target, else null.
            if( dummyNodes.containsKey( pair ) )
            {
                existingNode = (HierarchyNode) dummyNodes.get( pair );
                if( DEBUG == 0 )
                    break existing;
            }
            if( source.findEdge( target ) != null )
            {
                existingNode = graph.createNode();
                decompNodes.set( existingNode
                    , new DecompositionInfo(
                    (byte) 0, source, target ) );
                if( DEBUG != 0 )
                    existingNode = null;
            } else {
                existingNode = null;
            }
        }
        // create node for the reduced element (source, target)
        final HierarchyNode seriesNode = graph.createNode();
        decompNodes.set( seriesNode
            , new DecompositionInfo(
            (byte) 1, source, target ) );
        // The pair now maps to the series node, replacing any earlier entry, which existingNode
        // still holds.
        dummyNodes.put( pair, seriesNode );

        // create node for the part (source, original)
        NodePair halfPair = new NodePair( source, original );
        HierarchyNode sourceHalf;
        // A half is reused when an earlier merge left a node for it; a newly created half is not
        // put into dummyNodes.
        if( !dummyNodes.containsKey( halfPair ))
        {
            sourceHalf = graph.createNode();
            decompNodes.set( sourceHalf
                , new DecompositionInfo(
                (byte) 0, source, original ) );
            if( DEBUG != 0 )
                sourceHalf = (HierarchyNode) dummyNodes.get( halfPair );
        } else {
            sourceHalf = (HierarchyNode) dummyNodes.get( halfPair );
        }
        // create node for the part (original, target)
        halfPair = new NodePair( original, target );
        HierarchyNode targetHalf;
        if( !dummyNodes.containsKey( halfPair ))
        {
            targetHalf = graph.createNode();
            decompNodes.set( targetHalf
                , new DecompositionInfo(
                (byte) 0, original, target ) );
            if( DEBUG != 0 )
                targetHalf = (HierarchyNode) dummyNodes.get( halfPair );
        } else {
            targetHalf = (HierarchyNode) dummyNodes.get( halfPair );
        }

        graph.createEdge( seriesNode, sourceHalf );
        graph.createEdge( seriesNode, targetHalf );

        //the reverse edge stage
        if( parallel ) {

            // pair was just mapped to seriesNode, so the test turns on existingNode's type: unless
            // it is already a parallel node, a new type 2 node becomes the pair's representative,
            // with the series node and the previous node as children.
            if( !dummyNodes.containsKey( pair )
                || ((DecompositionInfo) decompNodes.get(
                existingNode ) ).getType() != 2 ) {

                HierarchyNode parallelNode = graph.createNode();
                decompNodes.set( parallelNode
                    , new DecompositionInfo(
                    (byte) 2, source, target ) );
                dummyNodes.put( pair, parallelNode );
                graph.createEdge( parallelNode, seriesNode );
                graph.createEdge( parallelNode, existingNode );
                if( DEBUG == 0 )
                    return;
            }
            // existingNode is already a parallel node, so the series node mapped above becomes one
            // more child and the pair maps back to that parallel node instead of nesting a new
            // one.
            HierarchyNode reducedNode = (HierarchyNode) dummyNodes.get( pair );
            dummyNodes.put( pair, existingNode );
            graph.createEdge( existingNode, reducedNode );
        }
    }
}
