// Stand-in for the platform's FileStatus: how a file or element changed against its former version, known by its id.
package com.intellij.openapi.vcs;

public final class FileStatus {
  public static final FileStatus NOT_CHANGED = new FileStatus("NOT_CHANGED");
  public static final FileStatus ADDED = new FileStatus("ADDED");
  public static final FileStatus MODIFIED = new FileStatus("MODIFIED");
  public static final FileStatus DELETED = new FileStatus("DELETED");

  private final String myId;

  private FileStatus(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }

  @Override
  public String toString() {
    return myId;
  }
}
