// Stand-in for the platform's VirtualFileWithId: a virtual file with a number of its own.
package com.intellij.openapi.vfs;

public interface VirtualFileWithId {
  int getId();
}
