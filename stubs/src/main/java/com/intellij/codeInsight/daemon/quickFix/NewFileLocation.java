// Stand-in for the platform's NewFileLocation: where a missing file is to be made (the folders it may go in, the
// first one taken) and its name.
package com.intellij.codeInsight.daemon.quickFix;

import java.util.List;

public class NewFileLocation {
  private final List<TargetDirectory> myDirectories;
  private final String myNewFileName;

  public NewFileLocation(List<TargetDirectory> directories, String newFileName) {
    myDirectories = directories;
    myNewFileName = newFileName;
  }

  public List<TargetDirectory> getDirectories() {
    return myDirectories;
  }

  public String getNewFileName() {
    return myNewFileName;
  }
}
