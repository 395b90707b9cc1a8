package app.graph;

import java.awt.geom.Line2D;

/**
 * Receives the lines a painter draws, one at a time. The line object may be reused after the call.
 */
interface LineHandler {
  /**
   * Copy the line to keep it beyond the call.
   */
  void handle(Line2D line);
}
