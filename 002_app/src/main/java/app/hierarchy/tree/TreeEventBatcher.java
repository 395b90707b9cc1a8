/*
 * Turns hierarchy change events into Swing TreeModelEvents for the listeners of a
 * HierarchyTreeModel. For each change it finds a path and child index through the model and
 * manager, then either fires at once or, while a batch is open, queues the event with a byte kind
 * code. Types 10 and 11 open and close batches, and nesting is counted. When the outermost batch
 * closes, a single queued event is replayed as it is, and more than one is replaced by one
 * structure-changed event on the smallest affected subtree or the root. Sorted models report
 * changes as a removal followed by an insertion, so listeners see the node's new position.
 */
package app.hierarchy.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import app.reflect.Graph;
import app.reflect.HierarchyNode;
import app.reflect.NodeCursor;
import app.reflect.NodeList;

class TreeEventBatcher implements TreeEventListener {
   /**
    * Dispatches on the change type: 0 fires an insertion, 1 a removal, 2 and 4 a change, 3 and 8 a
    * removal and reinsertion of a node list, 10 and 11 open and close a batch. Other types are
    * ignored.
    */
   public void handleChange(final HierarchyChangeEvent change) {
      final boolean guard=HierarchyManager.guard;
      switch (change.getType()) {
         case 0:
            HierarchyNode node=(HierarchyNode)change.getData();
            Object[] path=model.manager.getPath(node);
            
            int[] indices=new int[] {
               HierarchyTreeModel.insertIndex(model, node)
            };
            Object[] children=new Object[] {
               node
            };
            TreeModelEvent insertEvent=new TreeModelEvent(this, path, indices, children);
            if (suspendDepth==0) { // We're not updating
               fireNodesInserted(insertEvent);
            } else {
               // The byte tags the kind of queued event: 1 is an insertion, 0 a removal and 2 a
               // change, matching the fire method used in the immediate branch.
               pendingEvents.add(new PendingEvent(insertEvent, (byte)1));
            }
         break;
         case 1:
            node=(HierarchyNode)change.getData();
            path=model.manager.getPath(node);
            
            // The removal index is read while the node is still in model.nodes.
            indices=new int[] {
               HierarchyTreeModel.removeIndex(model, node)
            };
            children=new Object[] {
               node
            };
            model.nodes.remove(node);
            TreeModelEvent deleteEvent=new TreeModelEvent(this, path, indices, children);
            if (suspendDepth==0) { // We're not updating
               fireNodesRemoved(deleteEvent);
            } else {
               pendingEvents.add(new PendingEvent(deleteEvent, (byte)0));
            }
         break;
         // Type 4 is dropped for unsorted models. For sorted ones it falls into type 2 and takes
         // the removal and insertion path.
         case 4:
            if (!HierarchyTreeModel.isSorted(model)) {
               return;
            }
            // fall through
         case 2:
            node=(HierarchyNode)change.getData();
            path=model.manager.getPath(node);
            
            // Unsorted: the node keeps its place, so one changed event at its current index is
            // enough.
            if (!HierarchyTreeModel.isSorted(model)) {
               indices=new int[] {
                  HierarchyTreeModel.indexOf(model, node)
               };
               children=new Object[] {
                  node
               };
               TreeModelEvent updateEvent=new TreeModelEvent(this, path, indices, children);
               if (suspendDepth==0) { // We're not updating
                  fireNodesChanged(updateEvent);
               } else {
                  pendingEvents.add(new PendingEvent(updateEvent, (byte)2));
               }
               break;
            }
            
            // Otherwise the change is sent as a removal followed by an insertion.
            model.invalidateNode(node);
            
            // Sorted: a change may move the node, so a removal at the old index is sent, then an
            // insertion at insertIndex's new position. For example, a child moving from first to
            // last of three siblings gives a removal at 0 and then an insertion at 2.
            indices=new int[] {
               HierarchyTreeModel.removeIndex(model, node)
            };
            children=new Object[] {
               node
            };
            deleteEvent=new TreeModelEvent(this, path, indices, children);
            if (suspendDepth==0) { // We're not updating
               fireNodesRemoved(deleteEvent);
            } else {
               pendingEvents.add(new PendingEvent(deleteEvent, (byte)0));
            }
            indices=new int[] {
               HierarchyTreeModel.insertIndex(model, node)
            };
            children=new Object[] {
               node
            };
            insertEvent=new TreeModelEvent(this, path, indices, children);
            if (suspendDepth==0) { // We're not updating
               fireNodesInserted(insertEvent);
               // afterUpdate runs here only when firing directly. Batched events get it once, when
               // the outermost batch closes.
               model.afterUpdate();
            } else {
               pendingEvents.add(new PendingEvent(insertEvent, (byte)1));
            }
         break;
         case 3:
         case 8:
            // Every node of the list is first removed and then inserted again.
            NodeList changedNodes=(NodeList)change.getData();
            // All removals are sent before any insertion. Removals use the path to the change's
            // parent and insertions use the path of the list's graph, so the two can differ when
            // nodes move between graphs.
            path=model.manager.getPathTo(change.getParent(), true);
            for (NodeCursor cursor=changedNodes.cursor(); cursor.isValid(); cursor.next()) {
               node=cursor.current();
               model.invalidateNode(node);
               indices=new int[] {
                  HierarchyTreeModel.removeIndex(model, node)
               };
               children=new Object[] {
                  node
               };
               deleteEvent=new TreeModelEvent(this, path, indices, children);
               if (suspendDepth==0) { // We're not updating
                  fireNodesRemoved(deleteEvent);
               } else {
                  pendingEvents.add(new PendingEvent(deleteEvent, (byte)0));
               }
            }
            path=model.manager.getPath(changedNodes.getGraph());
            for (NodeCursor cursor=changedNodes.cursor(); cursor.isValid(); cursor.next()) {
               node=cursor.current();
               indices=new int[] {
                  HierarchyTreeModel.insertIndex(model, node)
               };
               children=new Object[] {
                  node
               };
               insertEvent=new TreeModelEvent(this, path, indices, children);
               if (suspendDepth==0) { // We're not updating
                  fireNodesInserted(insertEvent);
                  model.afterUpdate();
               } else {
                  pendingEvents.add(new PendingEvent(insertEvent, (byte)1));
               }
               // Reinserting a group node also announces every node inside it, depth first.
               if (model.manager.isGroupNode(node)) {
                  queueChildEvents(node);
               }
            }
         break;
         case 10:
            // Batches nest, and only the 11 that brings the count back to 0 fires anything.
            suspendDepth++;
         break;
         case 11:
            suspendDepth--;
            if (suspendDepth==0) {
               // finishBatch runs before any queued event is sent.
               model.finishBatch();
               // With zero or one queued event the queue is replayed as it is. With more than one,
               // it collapses into a single structure-changed event.
               if (pendingEvents.size()>1) {
                  // For longer lists, just do a refresh on the root.
                  if (pendingEvents.size()>500) {
                     fireStructureChanged(new TreeModelEvent(this, new Object[] {
                              model.getRoot()
                           }));
                  } else {
                     // Determine if a subtree only was affected.
                     Graph destinationGraph=null;
                     // Folds the graphs of the queued events' last path components into their
                     // lowest common ancestor. For example, events under sibling graphs A and B
                     // leave destinationGraph as their shared parent graph.
                     for (int i=0, length2=pendingEvents.size(); i<length2; i++) {
                        PendingEvent next=(PendingEvent)pendingEvents.get(i);
                        Object item=next.event.getTreePath().getLastPathComponent();
                        if (item instanceof HierarchyNode) {
                           Graph graph=((HierarchyNode)item).getGraph();
                           if (destinationGraph==null) {
                              destinationGraph=graph;
                           } else if (graph!=null) {
                              // Find the lowest common ancester in the hierarchy graph.
                              destinationGraph=model.manager.commonAncestor(destinationGraph, graph);
                           }
                        } else {
                           // Anything other than a node refreshes from the root graph.
                           destinationGraph=model.manager.getRootGraph();
                           // A component that is not a node forces the root graph and ends the
                           // search early.
                           break;
                        }
                     }
                     // destinationGraph stays null only when every queued component is a node
                     // whose graph is null.
                     if (destinationGraph!=null) {
                        // Refresh the common ancester subtree.
                        Object[] destination=model.manager.getPath(destinationGraph);
                        TreePath destinationPath=new TreePath(destination);
                        fireStructureChanged(new TreeModelEvent(this, destinationPath));
                     } else {
                        // No common subtree, so just refresh the root.
                        fireStructureChanged(new TreeModelEvent(this, new Object[] {
                                 model.getRoot()
                              }));
                     }
                  }
               } else {
                  for (int i=0, length2=pendingEvents.size(); i<length2; i++) {
                     PendingEvent next=(PendingEvent)pendingEvents.get(i);
                     next.fire(model.listeners);
                     if (guard) {
                        break;
                     }
                  }
               }
               // The queue is cleared and afterUpdate called once per outermost batch, whichever
               // branch ran above.
               pendingEvents.clear();
               model.afterUpdate();
            }
         break;
      }
   }
   /**
    * Starts with no open batch, since suspendDepth is 0, and with an empty queue.
    */
   private TreeEventBatcher(HierarchyTreeModel model) {
      this.model=model;
      pendingEvents=new ArrayList();
   }
   // The second argument is not used.
   TreeEventBatcher(HierarchyTreeModel model, ToStringComparator tag) {
      this(model);
   }
   /**
    * Announces each node of a group's inner graph as an insertion at indexOf's position, under the
    * inner graph's path. It recurses into nested groups, so a whole subtree is reported parent
    * before children.
    */
   private void queueChildEvents(HierarchyNode node) {
      final boolean guard=HierarchyManager.guard;
      Graph graph=model.manager.getInnerGraph(node);
      Object[] path=model.manager.getPath(graph);
      TreeModelEvent insertEvent;
      int[] indices=new int[1];
      Object[] children=new Object[1];
      for (NodeCursor cursor=graph.nodes(); cursor.isValid(); cursor.next()) {
         HierarchyNode node2=cursor.current();
         indices[0]=HierarchyTreeModel.indexOf(model, node2);
         children[0]=node2;
         insertEvent=new TreeModelEvent(this, path, indices, children);
         if (suspendDepth==0) { // We're not updating
            fireNodesInserted(insertEvent);
         } else {
            pendingEvents.add(new PendingEvent(insertEvent, (byte)1));
         }
         if (model.manager.isGroupNode(node2)) {
            queueChildEvents(node2);
         }
         if (guard) {
            break;
         }
      }
   }
   /**
    * Does nothing without listeners. The listeners are copied to an array first, so the loop runs
    * over a fixed set even if a callback changes the listener collection.
    */
   private void fireNodesInserted(TreeModelEvent insertEvent) {
      final boolean guard=HierarchyManager.guard;
      if (model.listeners==null||model.listeners.isEmpty()) return;
      
      TreeModelListener[] listenersArray=new TreeModelListener[model.listeners.size()];
      model.listeners.toArray(listenersArray);
      for (int i=0; i<listenersArray.length; i++) {
         listenersArray[i].treeNodesInserted(insertEvent);
         if (guard) {
            break;
         }
      }
   }
   /**
    * Same listener snapshot as fireNodesInserted, calling treeNodesChanged on each.
    */
   private void fireNodesChanged(TreeModelEvent updateEvent) {
      final boolean guard=HierarchyManager.guard;
      if (model.listeners==null||model.listeners.isEmpty()) return;
      
      TreeModelListener[] listenersArray=new TreeModelListener[model.listeners.size()];
      model.listeners.toArray(listenersArray);
      for (int i=0; i<listenersArray.length; i++) {
         listenersArray[i].treeNodesChanged(updateEvent);
         if (guard) {
            break;
         }
      }
   }
   /**
    * Same listener snapshot as fireNodesInserted, calling treeStructureChanged with a path-only
    * event.
    */
   private void fireStructureChanged(TreeModelEvent refreshEvent) {
      final boolean guard=HierarchyManager.guard;
      if (model.listeners==null||model.listeners.isEmpty()) return;
                  
      TreeModelListener[] listenersArray=new TreeModelListener[model.listeners.size()];
      model.listeners.toArray(listenersArray);
      for (int i=0; i<listenersArray.length; i++) {
         listenersArray[i].treeStructureChanged(refreshEvent);
         if (guard) {
            break;
         }
      }
   }
   /**
    * Same listener snapshot as fireNodesInserted, calling treeNodesRemoved on each.
    */
   private void fireNodesRemoved(TreeModelEvent deleteEvent) {
      final boolean guard=HierarchyManager.guard;
      if (model.listeners==null||model.listeners.isEmpty()) return;
      
      TreeModelListener[] listenersArray=new TreeModelListener[model.listeners.size()];
      model.listeners.toArray(listenersArray);
      for (int i=0; i<listenersArray.length; i++) {
         listenersArray[i].treeNodesRemoved(deleteEvent);
         if (guard) {
            break;
         }
      }
   }

   private final HierarchyTreeModel model;
   /**
    * Count of open batches. Events fire immediately only while it is 0.
    */
   private int suspendDepth;
   /**
    * PendingEvent entries held during a batch, in arrival order.
    */
   private List pendingEvents;
}
