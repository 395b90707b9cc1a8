package v.geom;

/**
 * A width and a height.
 */
public class Size {
  public final double width;
  public final double height;

  /**
   * Values are kept as given; negative sizes are not rejected.
   */
  public Size(double width, double height) {
    this.width = width;
    this.height = height;
  }
}
