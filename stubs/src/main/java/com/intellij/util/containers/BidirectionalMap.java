// Stand-in for the platform's BidirectionalMap: a map that also finds the keys of a value.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BidirectionalMap<K, V> extends HashMap<K, V> {
  /** The keys mapped to the value, or null when none is. */
  public List<K> getKeysByValue(V value) {
    List<K> keys = new ArrayList<>();
    for (Map.Entry<K, V> entry : entrySet()) {
      if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) keys.add(entry.getKey());
    }
    return keys.isEmpty() ? null : keys;
  }
}
