package layout.ordering;

/**
 * Where the edges of a node may attach: the side, the offset along it and the port group.
 */
public interface PortStyle {
  /**
   * Values can only be read here; PortStyleCopy is the form whose values can be set.
   */
  int getSide();

  double getOffset();

  Object getGroup();
}
