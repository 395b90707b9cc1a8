// Stand-in for the platform's AbstractFileViewProvider: the base of file view providers; here it holds the key that marks an
// in-memory file whose document may be used from any thread.
package com.intellij.psi;

import com.intellij.openapi.util.Key;

public abstract class AbstractFileViewProvider implements FileViewProvider {
  public static final Key<Boolean> FREE_THREADED = Key.create("FREE_THREADED");

  @Override
  public abstract FileViewProvider clone();
}
