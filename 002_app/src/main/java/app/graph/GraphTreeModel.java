/*
 * Presents a graph as a two-level Swing tree with one root whose children are the graph's nodes,
 * each a leaf. Each lookup goes to the graph and nothing is cached. After the graph changes, the
 * owner calls fireStructureChanged to tell listeners that the tree below the root is stale.
 */
package app.graph;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import app.reflect.Graph;
import app.reflect.HierarchyNode;
import v.base.HierarchyTreeModel;
import app.reflect.NodeCursor;

public class GraphTreeModel implements TreeModel 
{
    private Graph graph;
    private Object root;
    private HierarchyTreeModel listeners;
    
    
    public GraphTreeModel(Graph graph)
    {
        // The root is compared by identity, so only this exact string object counts as the root,
        // not an equal one.
        root = "ROOT";
        this.graph = graph;
        listeners = new HierarchyTreeModel();
    }
    
    public Object getChild(Object parent, int index)
    {
        if (parent == root)
        {
            // Advances the cursor index times, so getChild(root, 2) calls next twice and returns
            // the third node.
            NodeCursor nc = graph.nodes();
            for (int i = 0; i < index; i++)
                nc.next();
            return nc.node();
        }
        else return null;
    }

    public int getChildCount(Object parent) 
    {
        if (parent == root)
            return graph.nodeCount();
        else return 0;
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        if (parent == root)
            return ((HierarchyNode) child).index();
        else return 0;
    }

    public Object getRoot()
    {
        return root;
    }

    public boolean isLeaf(Object node)
    {
        if (node != root) return true;
        else return false;
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        listeners.append(l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        listeners.remove(l);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {}

    public void fireStructureChanged()
    {
        if (!listeners.isEmpty())
        {
            // Notifying from a copy keeps this loop intact if a listener adds or removes listeners
            // during its callback.
            TreeModelListener[] copy = new TreeModelListener[listeners.size()];
            listeners.toArray(copy);
            TreeModelListener l;
            TreeModelEvent e;
            for (int i = 0; i < copy.length; i++)
            {
                l = copy[i];
                e = new TreeModelEvent(root, new TreePath(root));
                l.treeStructureChanged(e);
            }            
        }        
    }
}
