package app.graph;

import java.util.Map;

import layout.core.GraphCopier;
import layout.reflect.DefaultGraphCopier;
import app.reflect.Edge;
import app.reflect.Graph;
import app.reflect.HierarchyNode;

final class RecordingDelegate implements GraphCopier {

   private final GraphCopyRecorder delegate;

   private final GraphCopier fallback;

   RecordingDelegate(GraphCopyRecorder delegate) {
      this.delegate = delegate;
      final GraphCopier configured = delegate.copyFactory;
      // Chosen once; later changes to copyFactory do not affect this instance.
      fallback = configured == null ? createDefaultFallback() : configured;
   }


   @SuppressWarnings("unchecked")
   public HierarchyNode copyNode(final Graph g, final HierarchyNode node) {
      final HierarchyNode copy = fallback.copyNode(g, node);
      // Recorded only after the fallback returns, so a throwing copy records nothing.
      delegate.recordNode(node, copy);
      return copy;
   }


   @SuppressWarnings("unchecked")
   public Edge copyEdge(final Graph g, final HierarchyNode cu, final HierarchyNode cv,
      final Edge edge) {
      final Edge copy = fallback.copyEdge(g, cu, cv, edge);
      delegate.recordEdge(edge, copy);
      return copy;
   }


   /**
    * The remaining methods forward without recording.
    */
   public Graph createGraph() {
      return fallback.createGraph();
   }


   public void copyGraphInfo(final Graph tree, final Graph targetGraph) {
      fallback.copyGraphInfo(tree, targetGraph);
   }


   @SuppressWarnings("unchecked")
   public void copyGraphMappings(
      final Graph tree,
      final Graph targetGraph,
      final Map firstMap,
      final Map secondMap)
   {
      fallback.copyGraphMappings(tree, targetGraph, firstMap, secondMap);
   }


   private static GraphCopier createDefaultFallback() {
      return new DefaultGraphCopier();
   }

}
