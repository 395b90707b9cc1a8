/*
 * A PathStyle that returns whatever its setters last wrote; a fresh instance reads 0 for type,
 * spacing, minimum length and priority.
 */
package layout.ordering;

/**
 * A path style whose values are set one by one, as LayoutGraphCopier copies them.
 */
public class PathStyleCopy implements PathStyle {
  /**
   * The four values are independent and stored as given; no setter checks a range.
   */
  private int type;
  private double spacing;
  private double minLength;
  private int priority;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  public double getMinLength() {
    return minLength;
  }

  public void setMinLength(double minLength) {
    this.minLength = minLength;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }
}
