// Stand-in for the platform's VirtualFileFilter: a test on files.
package com.intellij.openapi.vfs;

@FunctionalInterface
public interface VirtualFileFilter {
  boolean accept(VirtualFile file);
}
