package layout.reflect;

import app.reflect.NodeDataMap;

/**
 * Node or edge data that can also be written.
 */
public interface DataProvider extends NodeDataMap {
  /**
   * Writes the value for the item; reads come through NodeDataMap.
   */
  void set(Object item, Object value);

  void setInt(Object item, int value);
}
