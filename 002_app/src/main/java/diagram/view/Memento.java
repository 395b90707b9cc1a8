package diagram.view;

/**
 * Keeps the state of a view so that it can be put back.
 */
interface Memento {
  void reset();

  void copyState();
}
