/*
 * Undoable edit around one edge: undo removes the stored edge from its graph, and redo passes that
 * same Edge object back to reInsertEdge.
 */
package app.graph;

import app.reflect.Edge;
import app.reflect.Graph;

class EdgeEdit extends AbstractEdit
{
    Edge edge;
    Graph graph;
    EdgeEdit(Graph g, Edge e)
    {
        super();
        edge = e;
        graph = g;
    }
    public void undo()
    {
        graph.removeEdge(edge);
    }
    public void redo()
    {
        graph.reInsertEdge(edge);
    }
}
