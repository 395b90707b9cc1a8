// Stand-in for the platform's DataIndexer: maps one input (a file's content) to the keys and values it contributes to an index.
package com.intellij.util.indexing;

import java.util.Map;

@FunctionalInterface
public interface DataIndexer<Key, Value, Data> {
  Map<Key, Value> map(Data inputData);
}
