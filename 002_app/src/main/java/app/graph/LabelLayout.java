package app.graph;

import java.awt.font.FontRenderContext;

/**
 * Sizes a label and tells whether a point lies on it.
 */
interface LabelLayout {
  void layout(LabelItem item, FontRenderContext frc);

  boolean contains(LabelItem item, double x, double y);
}
