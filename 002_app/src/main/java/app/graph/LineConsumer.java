package app.graph;

import java.awt.geom.Line2D;

/**
 * A line handler that takes each line through accept.
 */
interface LineConsumer extends LineHandler {
  void accept(Line2D line);

  /**
   * Only accept needs implementing, so a lambda can serve as a line handler; each line is passed
   * on unchanged.
   */
  default void handle(Line2D line) {
    accept(line);
  }
}
