// Stand-in for the platform's FileBasedIndexEx: runs a computation without bringing the indexes up to date first (the
// index stand-in builds them whole on first use, so the computation simply runs).
package com.intellij.util.indexing;

import com.intellij.openapi.util.ThrowableComputable;

public abstract class FileBasedIndexEx extends FileBasedIndex {
  public static <T, E extends Throwable> T disableUpToDateCheckIn(ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }
}
