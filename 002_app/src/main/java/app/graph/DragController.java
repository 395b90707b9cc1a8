package app.graph;

/**
 * Keeps the drag that is under way, if any.
 */
class DragController {
  private Object current;

  /**
   * This is static, so the controller to change is passed in; a null drag leaves none under way.
   */
  static void setCurrent(DragController controller, Object drag) {
    controller.current = drag;
  }
}
