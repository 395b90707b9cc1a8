package com.jetbrains.php.tools.quality;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.XCollection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The files a quality tool is not run on (and that its formatter leaves alone), kept by URL in the order they were
 * added. Each tool has its own project service of this kind.
 */
public abstract class QualityToolBlackList implements PersistentStateComponent<QualityToolBlackList> {
  /**
   * Saved as a "files" element with one "file" element per entry, each holding its URL in a "url"
   * attribute.
   */
  @XCollection(propertyElementName = "files", elementName = "file", valueAttributeName = "url")
  public List<String> fileUrls = new ArrayList<>();

  /**
   * The service is its own state bean, so the serializer writes this object's public fields.
   */
  @Override
  public QualityToolBlackList getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull QualityToolBlackList state) {
    // Copies the loaded bean's fields, fileUrls among them, into this service.
    XmlSerializerUtil.copyBean(state, this);
  }

  public boolean containsFile(@Nullable VirtualFile file) {
    // A null file is never listed. URLs are compared exactly, by a linear search of the list.
    return file != null && fileUrls.contains(file.getUrl());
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

  /** The listed files' paths (a copy: set the list back to change it). */
  public @NotNull List<String> getFilePaths() {
    List<String> paths = new ArrayList<>();
    for (String url : fileUrls) paths.add(VfsUtilCore.urlToPath(url));
    return paths;
  }

  /**
   * Replaces the whole list, keeping the given order and any duplicates. An empty list clears it.
   */
  public void setFilePaths(@NotNull List<String> paths) {
    fileUrls = new ArrayList<>();
    for (String path : paths) fileUrls.add(VfsUtilCore.pathToUrl(path));
  }

  public void clear() {
    fileUrls.clear();
  }
}
