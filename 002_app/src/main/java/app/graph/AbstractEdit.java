package app.graph;

/**
 * A change to a graph that can be taken back and made again.
 */
abstract class AbstractEdit {
  public abstract void undo();

  public abstract void redo();
}
