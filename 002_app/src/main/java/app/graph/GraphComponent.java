package app.graph;

import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;

/**
 * The Swing component that shows a graph.
 */
class GraphComponent extends JComponent {
  /**
   * Handles the wheel event as one of its own: its wheel listeners receive it.
   */
  void mouseWheelMoved(MouseWheelEvent event) {
    // Called directly, the event skips the event queue and reaches this component's wheel
    // listeners at once.
    processMouseWheelEvent(event);
  }
}
