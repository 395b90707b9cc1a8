package v.base;

/**
 * A change that can be taken back and made again.
 */
public interface UndoableEdit {
  /**
   * redo makes again exactly what undo took back.
   */
  void undo();

  void redo();
}
