// Stand-in for the platform's ScratchRootType: the root of the scratch files.
package com.intellij.ide.scratch;

public final class ScratchRootType {
  private static final ScratchRootType INSTANCE = new ScratchRootType();

  public static ScratchRootType getInstance() {
    return INSTANCE;
  }
}
