/*
 * Walks the edges below a hierarchy node depth first. Each advance reports the node that the node
 * map holds for an edge's target, descends into targets that have edges unless they are group
 * nodes, and climbs back through parent edges when a level runs out.
 */
package app.hierarchy.tree;

import app.reflect.Edge;
import app.reflect.HierarchyNode;

final class HierarchyEdgeCursor extends TraversalCursor {
   HierarchyEdgeCursor(HierarchyManager manager, HierarchyNode node) {
      super(manager, node);
      this.manager=manager;
      // currentEdge always holds the edge that the next advance will visit, not the one already
      // reported.
      currentEdge=firstCursor(node);
   }
   Edge firstCursor(HierarchyNode node) { 
      return node.firstEdge(); 
   }
   Edge nextCursor(Edge edge) { 
      return edge.nextEdge(); 
   }
   void advance() {
      final boolean guard=HierarchyManager.guard;
      Edge curEdge;
      while (true) {
         if (currentEdge==null) {
            curEdge=parentEdge;
            if (guard) {
               break;
            }
            // Reaching rootEdge means every level is finished, so the cursor becomes invalid and
            // has no current node.
            if (curEdge==rootEdge) {
               currentNode=null;
               valid=false;
               return;
            }
            // Climb back to the parent level and continue after its edge
            currentEdge=parentEdge;
            // The parent's own parent edge is found as the first edge entering its source, so the
            // climb relies on that edge being the one the walk came down.
            parentEdge=currentEdge.source().firstInEdge();
            currentEdge=nextCursor(currentEdge);
            if (!guard) {
               continue;
            }
         }
         curEdge=currentEdge;
         break;
      }
      HierarchyNode target=curEdge.target();
      // currentNode is the node map's value for the target, not the target itself.
      currentNode=(HierarchyNode)HierarchyManager.getNodeMap(manager).get(target);
      valid=true;
      // Group nodes are reported but their edges are skipped. After descending, the method
      // returns, so the first child edge is visited on the next call.
      if (target.edgeCount()>0 && !manager.isGroupNode(currentNode)) {
         // Descend into the edges of the target
         parentEdge=currentEdge;
         currentEdge=firstCursor(target);
         if (!guard) {
            return;
         }
      }
      currentEdge=nextCursor(currentEdge);
   }
   private final HierarchyManager manager;
}
