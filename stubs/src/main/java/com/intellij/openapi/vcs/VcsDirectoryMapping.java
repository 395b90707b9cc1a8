// Stand-in for the platform's VcsDirectoryMapping: a directory ('/'-separated path; empty for the project) and the
// name of the version control system that handles it (empty for none).
package com.intellij.openapi.vcs;

import java.util.Objects;

public final class VcsDirectoryMapping {
  public static final String PROJECT_CONSTANT = "<Project>";

  private final String myDirectory;
  private final String myVcs;

  public VcsDirectoryMapping(String directory, String vcs) {
    myDirectory = directory == null ? "" : directory.replace('\\', '/');
    myVcs = vcs == null ? "" : vcs;
  }

  public String getDirectory() {
    return myDirectory;
  }

  public String getVcs() {
    return myVcs;
  }

  /** Whether the mapping is for the whole project rather than one directory. */
  public boolean isDefaultMapping() {
    return myDirectory.isEmpty();
  }

  public boolean isNoneMapping() {
    return myVcs.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VcsDirectoryMapping other && myDirectory.equals(other.myDirectory) && myVcs.equals(other.myVcs);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myDirectory, myVcs);
  }

  @Override
  public String toString() {
    return (isDefaultMapping() ? PROJECT_CONSTANT : myDirectory) + " -> " + myVcs;
  }
}
