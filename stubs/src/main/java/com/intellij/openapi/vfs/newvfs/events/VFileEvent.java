// Stand-in for the platform's VFileEvent: a change of a virtual file (made, changed, moved, deleted …) with who asked
// for it and whether a refresh found it.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public abstract class VFileEvent {
  private final Object myRequestor;
  private final boolean myIsFromRefresh;

  protected VFileEvent(Object requestor, boolean isFromRefresh) {
    myRequestor = requestor;
    myIsFromRefresh = isFromRefresh;
  }

  public Object getRequestor() {
    return myRequestor;
  }

  public boolean isFromRefresh() {
    return myIsFromRefresh;
  }

  public boolean isFromSave() {
    // Always false in this stub; the platform tells a save by its requestor.
    return false;
  }

  /** The path of the changed file. */
  public abstract String getPath();

  /** The changed file (null when it does not exist yet or any more). */
  public abstract VirtualFile getFile();

  public abstract VirtualFileSystem getFileSystem();

  public abstract boolean isValid();
}
