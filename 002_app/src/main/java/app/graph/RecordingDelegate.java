package app.graph;

import java.util.Map;

import v.copy.GraphCopier;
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
   public HierarchyNode applyNode(final Graph g, final HierarchyNode node) {
      final HierarchyNode copy = fallback.applyNode(g, node);
      // Recorded only after the fallback returns, so a throwing copy records nothing.
      delegate.recordNode(node, copy);
      return copy;
   }


   @SuppressWarnings("unchecked")
   public Edge applyEdge(final Graph g, final HierarchyNode cu, final HierarchyNode cv,
      final Edge edge) {
      final Edge copy = fallback.applyEdge(g, cu, cv, edge);
      delegate.recordEdge(edge, copy);
      return copy;
   }


   /**
    * The remaining methods forward without recording.
    */
   public Graph getRoot() {
      return fallback.getRoot();
   }


   public void applyLink(final Graph tree, final Graph targetGraph) {
      fallback.applyLink(tree, targetGraph);
   }


   @SuppressWarnings("unchecked")
   public void applyMaps(
      final Graph tree,
      final Graph targetGraph,
      final Map firstMap,
      final Map secondMap)
   {
      fallback.applyMaps(tree, targetGraph, firstMap, secondMap);
   }


   private static GraphCopier createDefaultFallback() {
      return new DefaultGraphCopier();
   }

}
