// Stand-in for the platform's StubTree: a file's stub tree, listed root first in tree order.
package com.intellij.psi.stubs;

import java.util.ArrayList;
import java.util.List;

public class StubTree {
  private final StubElement<?> myRoot;

  public StubTree(StubElement<?> root) {
    myRoot = root;
  }

  /** The root and every stub under it, each parent before its children. */
  public List<StubElement<?>> getPlainList() {
    List<StubElement<?>> result = new ArrayList<>();
    collect(myRoot, result);
    return result;
  }

  private static void collect(StubElement<?> stub, List<StubElement<?>> result) {
    result.add(stub);
    for (StubElement<?> child : stub.getChildrenStubs()) collect(child, result);
  }
}
