package app.graph;

import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Measures the text of labels.
 */
final class TextMetrics {
  static final TextMetrics measurer = new TextMetrics();

  /**
   * Gives a text label the width and height its text takes in its font.
   */
  void measure(LabelItem item, FontRenderContext frc, int placement) {
    // Other label kinds keep their size unchanged.
    if (item instanceof TextLabel) {
      TextLabel label = (TextLabel) item;
      // Bounds depend on the render context, so the same text can measure differently under other
      // scaling or antialiasing.
      Rectangle2D bounds = label.font.getStringBounds(label.text, frc);
      label.width = bounds.getWidth();
      label.height = bounds.getHeight();
    }
  }
}
