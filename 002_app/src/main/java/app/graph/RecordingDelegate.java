/*
 * Wraps a graph copier so that each node and edge copied through it is reported to a
 * GraphCopyRecorder as an original and copy pair. The copier is the recorder's copyFactory, or a
 * DefaultGraphCopier when that is null. Graph creation, graph info and mapping copies pass
 * straight through without recording.
 */
package app.graph;

import java.util.Map;

import layout.core.GraphCopier;
import layout.reflect.DefaultGraphCopier;
import app.reflect.Edge;
import app.reflect.Graph;
import app.reflect.HierarchyNode;

final class RecordingDelegate implements GraphCopier {

   private final GraphCopyRecorder recorder;

   private final GraphCopier copier;

   RecordingDelegate(GraphCopyRecorder recorder) {
      this.recorder = recorder;
      final GraphCopier configured = recorder.copyFactory;
      // The choice is made once here, so a later change to copyFactory does not affect this
      // delegate.
      copier = configured == null ? createDefaultCopier() : configured;
   }


   @SuppressWarnings("unchecked")
   public HierarchyNode copyNode(final Graph g, final HierarchyNode node) {
      final HierarchyNode copy = copier.copyNode(g, node);
      // Recorded only after the copier returns, so a throwing copy records nothing.
      recorder.recordNode(node, copy);
      return copy;
   }


   @SuppressWarnings("unchecked")
   public Edge copyEdge(final Graph g, final HierarchyNode sourceCopy, final HierarchyNode targetCopy,
      final Edge edge) {
      final Edge copy = copier.copyEdge(g, sourceCopy, targetCopy, edge);
      // Pairs the original edge with whatever copy the copier returned, the same way copyNode does
      // for nodes.
      recorder.recordEdge(edge, copy);
      return copy;
   }


   public Graph createGraph() {
      return copier.createGraph();
   }


   public void copyGraphInfo(final Graph sourceGraph, final Graph targetGraph) {
      copier.copyGraphInfo(sourceGraph, targetGraph);
   }


   @SuppressWarnings("unchecked")
   public void copyGraphMappings(
      final Graph sourceGraph,
      final Graph targetGraph,
      final Map nodeCopies,
      final Map edgeCopies)
   {
      copier.copyGraphMappings(sourceGraph, targetGraph, nodeCopies, edgeCopies);
   }


   private static GraphCopier createDefaultCopier() {
      return new DefaultGraphCopier();
   }

}
