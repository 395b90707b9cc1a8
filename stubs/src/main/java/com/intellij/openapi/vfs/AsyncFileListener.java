// Stand-in for the platform's AsyncFileListener: told of a batch of file events before they are applied; it may
// answer a ChangeApplier run before and after the change. Registered with VirtualFileManager.addAsyncFileListener;
// the plain file system here reports no change events, so listeners are kept but not asked.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

@FunctionalInterface
public interface AsyncFileListener {
  /** What to do around the change of the events; null: nothing. */
  ChangeApplier prepareChange(List<? extends VFileEvent> events);

  interface ChangeApplier {
    default void beforeVfsChange() {
    }

    default void afterVfsChange() {
    }
  }
}
