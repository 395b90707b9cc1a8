// Stand-in for the platform's VirtualFilePattern: a pattern of files.
package com.intellij.patterns;

import com.intellij.openapi.vfs.VirtualFile;

public class VirtualFilePattern extends ObjectPattern<VirtualFile, VirtualFilePattern> {
  public VirtualFilePattern() {
    super(VirtualFile.class);
  }
}
