// Stand-in for the platform's NamedScope: a set of files the user named (here by a test on the file).
package com.intellij.psi.search.scope.packageSet;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.function.Predicate;

public class NamedScope {
  private final String myName;
  private final Predicate<VirtualFile> myFiles;

  public NamedScope(String name, Predicate<VirtualFile> files) {
    myName = name;
    myFiles = files;
  }

  public String getScopeId() {
    return myName;
  }

  public boolean contains(VirtualFile file) {
    return myFiles.test(file);
  }
}
