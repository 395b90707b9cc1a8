/*
 * An ArrayList of edges that also hands out an EdgeCursor over itself.
 */
package layout.reflect;

import java.util.ArrayList;

import app.reflect.Edge;
import app.reflect.EdgeCursor;

/**
 * A list of edges.
 */
public class EdgeList extends ArrayList<Edge> {
  public EdgeCursor edges() {
    return new EdgeCursor(this);
  }
}
