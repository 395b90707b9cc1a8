/*
 * Answers get by casting each key to HierarchyNode and returning the manager's data for it.
 */
package app.hierarchy.tree;

import app.reflect.HierarchyNode;
import layout.util.DataMapAdapter;

class NodeDataMap extends DataMapAdapter {
   public Object get(Object key) {
      return manager.getNodeData((HierarchyNode)key);
   }
   NodeDataMap(HierarchyManager manager) {
      this.manager=manager;
   }
   private final HierarchyManager manager;
}
