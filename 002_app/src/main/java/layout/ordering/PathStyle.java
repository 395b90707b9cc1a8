package layout.ordering;

/**
 * How an edge is routed: its type, the spacing to other edges, its minimum length and priority.
 */
public interface PathStyle {
  /**
   * Values can only be read here; PathStyleCopy is the form whose values can be set.
   */
  int getType();

  double getSpacing();

  double getMinLength();

  int getPriority();
}
