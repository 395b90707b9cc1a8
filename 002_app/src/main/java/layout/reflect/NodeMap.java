package layout.reflect;

import java.util.HashMap;
import java.util.Map;

import app.reflect.BoolNodeMap;
import app.reflect.IntEdgeMap;

/**
 * The map that a graph hands out for its nodes or edges. Values are kept as given; an item
 * without a value reads as null, 0 or false.
 */
public class NodeMap implements BoolNodeMap, IntEdgeMap, IntNodeMap {
  /**
   * One map serves nodes and edges alike; the items themselves are the keys.
   */
  private final Map<Object, Object> values = new HashMap<>();

  public Object get(Object item) {
    return values.get(item);
  }

  public void set(Object item, Object value) {
    values.put(item, value);
  }

  public int getInt(Object item) {
    Object value = get(item);
    // A value that is not a Number fails with ClassCastException. A value stored with
    // setDouble(2.7) reads back here as 2.
    return value == null ? 0 : ((Number) value).intValue();
  }

  public void setInt(Object item, int value) {
    values.put(item, value);
  }

  public double getDouble(Object item) {
    Object value = get(item);
    return value == null ? 0 : ((Number) value).doubleValue();
  }

  public void setDouble(Object item, double value) {
    values.put(item, value);
  }

  public boolean getBool(Object item) {
    // Only a stored Boolean true counts; anything else, null included, reads as false.
    return Boolean.TRUE.equals(get(item));
  }

  public void setBool(Object item, boolean value) {
    values.put(item, value);
  }

  public void clear() {
    values.clear();
  }
}
