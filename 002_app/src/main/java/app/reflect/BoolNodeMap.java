package app.reflect;

import layout.reflect.DataProvider;

/**
 * A node map that also answers boolean values.
 */
public interface BoolNodeMap extends DataProvider {
  boolean getBool(Object item);

  void setBool(Object item, boolean value);
}
