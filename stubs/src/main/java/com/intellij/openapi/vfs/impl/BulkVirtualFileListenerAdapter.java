// Stand-in for the platform's BulkVirtualFileListenerAdapter: hands a batch of file events on to a VirtualFileListener
// (a made file to fileCreated, a deleted one to fileDeleted), as the events of one file each.
package com.intellij.openapi.vfs.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

public class BulkVirtualFileListenerAdapter implements BulkFileListener {
  private final VirtualFileListener myListener;

  public BulkVirtualFileListenerAdapter(VirtualFileListener listener) {
    myListener = listener;
  }

  @Override
  public void after(List<? extends VFileEvent> events) {
    for (VFileEvent event : events) {
      VirtualFile file = event.getFile();
      if (file == null) continue;
      if (event instanceof VFileCreateEvent) myListener.fileCreated(new VirtualFileEvent(file));
      else if (event instanceof VFileDeleteEvent) myListener.fileDeleted(new VirtualFileEvent(file));
    }
  }
}
