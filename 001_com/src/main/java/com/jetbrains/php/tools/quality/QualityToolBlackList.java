package com.jetbrains.php.tools.quality;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.XCollection;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The files a quality tool is not run on (and that its formatter leaves alone), kept by URL in the order they were
 * added. Each tool has its own project service of this kind.
 */
public abstract class QualityToolBlackList implements PersistentStateComponent<QualityToolBlackList> {
  @XCollection(propertyElementName = "files", elementName = "file", valueAttributeName = "url")
  public List<String> fileUrls = new ArrayList<>();

  @Override
  public QualityToolBlackList getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull QualityToolBlackList state) {
    XmlSerializerUtil.copyBean(state, this);
  }

  public boolean containsFile(@NotNull VirtualFile file) {
    return fileUrls.contains(file.getUrl());
  }

  /** Adds the file; false if it was in the list already. */
  public boolean addFile(@NotNull VirtualFile file) {
    if (containsFile(file)) return false;
    fileUrls.add(file.getUrl());
    return true;
  }

  /** The listed files that still exist. */
  public @NotNull List<VirtualFile> getFiles() {
    List<VirtualFile> files = new ArrayList<>();
    for (String url : fileUrls) {
      VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(url);
      if (file != null) files.add(file);
    }
    return files;
  }

  public void clear() {
    fileUrls.clear();
  }
}
