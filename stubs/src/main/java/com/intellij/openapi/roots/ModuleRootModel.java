// Stand-in for the platform's ModuleRootModel: a module's content entries and the roots they give.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public interface ModuleRootModel {
  Module getModule();

  ContentEntry[] getContentEntries();

  default VirtualFile[] getContentRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    for (ContentEntry entry : getContentEntries()) {
      VirtualFile file = entry.getFile();
      if (file != null) roots.add(file);
    }
    return roots.toArray(VirtualFile.EMPTY_ARRAY);
  }

  default String[] getContentRootUrls() {
    List<String> urls = new ArrayList<>();
    for (ContentEntry entry : getContentEntries()) urls.add(entry.getUrl());
    return urls.toArray(new String[0]);
  }

  default VirtualFile[] getSourceRoots() {
    return getSourceRoots(true);
  }

  default VirtualFile[] getSourceRoots(boolean includingTests) {
    List<VirtualFile> roots = new ArrayList<>();
    for (ContentEntry entry : getContentEntries()) {
      for (SourceFolder folder : entry.getSourceFolders()) {
        VirtualFile file = folder.getFile();
        if (file != null && (includingTests || !folder.isTestSource())) roots.add(file);
      }
    }
    return roots.toArray(VirtualFile.EMPTY_ARRAY);
  }

  default VirtualFile[] getExcludeRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    for (ContentEntry entry : getContentEntries()) roots.addAll(List.of(entry.getExcludeFolderFiles()));
    return roots.toArray(VirtualFile.EMPTY_ARRAY);
  }
}
