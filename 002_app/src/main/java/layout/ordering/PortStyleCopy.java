package layout.ordering;

/**
 * A port style whose values are set one by one, as LayoutGraphCopier copies them.
 */
public class PortStyleCopy implements PortStyle {
  /**
   * Side and offset are 0 and the group is null until they are set.
   */
  private int side;
  private double offset;
  private Object group;

  public int getSide() {
    return side;
  }

  public void setSide(int side) {
    this.side = side;
  }

  public double getOffset() {
    return offset;
  }

  public void setOffset(double offset) {
    this.offset = offset;
  }

  public Object getGroup() {
    return group;
  }

  public void setGroup(Object group) {
    this.group = group;
  }
}
