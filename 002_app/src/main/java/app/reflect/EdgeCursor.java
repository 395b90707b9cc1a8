package app.reflect;

import java.util.List;

/**
 * Walks over the edges it was given, from the first to the last.
 */
public class EdgeCursor {
  private final Edge[] edges;
  private int position;

  public EdgeCursor(List<Edge> edges) {
    // Copies the list, so edges added or removed later do not change this walk.
    this.edges = edges.toArray(new Edge[0]);
  }

  public boolean ok() {
    return position < edges.length;
  }

  public void next() {
    position++;
  }

  public Edge edge() {
    // Only valid while ok() is true; past the end, this throws.
    return edges[position];
  }
}
