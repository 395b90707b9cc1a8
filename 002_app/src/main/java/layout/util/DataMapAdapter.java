package layout.util;

import app.reflect.NodeDataMap;

/**
 * Base for node and edge data that answers only what a subclass overrides; every other read or
 * write is not supported.
 */
public abstract class DataMapAdapter implements NodeDataMap {
  /**
   * A subclass overrides only the reads and writes it answers; calling any other one throws.
   */
  public Object get(Object item) {
    throw new UnsupportedOperationException();
  }

  public int getInt(Object item) {
    throw new UnsupportedOperationException();
  }

  public void store(Object item, Object value) {
    throw new UnsupportedOperationException();
  }

  public void storeInt(Object item, int value) {
    throw new UnsupportedOperationException();
  }
}
