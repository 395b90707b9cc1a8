// Stand-in for the platform's DumbModeAccessType: the index here is always complete, so the computation just runs.
package com.intellij.util.indexing;

import java.util.function.Supplier;

public enum DumbModeAccessType {
  RELIABLE_DATA_ONLY,
  RAW_INDEX_DATA_ACCEPTABLE;

  public void ignoreDumbMode(Runnable runnable) {
    runnable.run();
  }

  public <T> T ignoreDumbMode(Supplier<T> computable) {
    return computable.get();
  }
}
