// Stand-in for the platform's ContentEntry: a content root of a module (by URL) with its source and excluded folders.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a content root's URL with its source and excluded folders in two insertion-ordered lists,
 * each folder pointing back at this entry; files are looked up by URL on each call, and copy
 * rebuilds both lists with the folders re-pointed at the new entry.
 */
public final class ContentEntry {
  private final String myUrl;
  private final List<SourceFolder> mySourceFolders = new ArrayList<>();
  private final List<ExcludeFolder> myExcludeFolders = new ArrayList<>();

  public ContentEntry(String url) {
    myUrl = url;
  }

  public String getUrl() {
    return myUrl;
  }

  public VirtualFile getFile() {
    return VirtualFileManager.getInstance().findFileByUrl(myUrl);
  }

  // source folders

  public SourceFolder[] getSourceFolders() {
    return mySourceFolders.toArray(new SourceFolder[0]);
  }

  public VirtualFile[] getSourceFolderFiles() {
    return files(mySourceFolders);
  }

  public SourceFolder addSourceFolder(VirtualFile file, boolean isTestSource) {
    return addSourceFolder(file.getUrl(), isTestSource);
  }

  public SourceFolder addSourceFolder(VirtualFile file, boolean isTestSource, String packagePrefix) {
    return add(SourceFolder.of(this, file.getUrl(), isTestSource, packagePrefix));
  }

  public SourceFolder addSourceFolder(String url, boolean isTestSource) {
    return add(SourceFolder.of(this, url, isTestSource, ""));
  }

  public <P> SourceFolder addSourceFolder(String url, JpsModuleSourceRootType<P> type, P properties) {
    return add(new SourceFolder(this, url, type, properties));
  }

  /**
   * The ephemeral flag is ignored in this stub, so the folder is added as an ordinary one, unlike
   * the platform, which marks it ephemeral.
   */
  public <P> SourceFolder addSourceFolder(String url, JpsModuleSourceRootType<P> type, P properties, boolean ephemeral) {
    return addSourceFolder(url, type, properties);
  }

  private SourceFolder add(SourceFolder folder) {
    mySourceFolders.add(folder);
    return folder;
  }

  public void removeSourceFolder(SourceFolder folder) {
    mySourceFolders.remove(folder);
  }

  public void clearSourceFolders() {
    mySourceFolders.clear();
  }

  // excluded folders

  public ExcludeFolder[] getExcludeFolders() {
    return myExcludeFolders.toArray(new ExcludeFolder[0]);
  }

  public List<String> getExcludeFolderUrls() {
    List<String> urls = new ArrayList<>();
    for (ExcludeFolder folder : myExcludeFolders) urls.add(folder.getUrl());
    return urls;
  }

  public VirtualFile[] getExcludeFolderFiles() {
    return files(myExcludeFolders);
  }

  public ExcludeFolder addExcludeFolder(VirtualFile file) {
    return addExcludeFolder(file.getUrl());
  }

  public ExcludeFolder addExcludeFolder(String url) {
    ExcludeFolder folder = new ExcludeFolder(this, url);
    myExcludeFolders.add(folder);
    return folder;
  }

  /**
   * The ephemeral flag is ignored here too; the excluded folder is added as an ordinary one.
   */
  public ExcludeFolder addExcludeFolder(String url, boolean ephemeral) {
    return addExcludeFolder(url);
  }

  public void removeExcludeFolder(ExcludeFolder folder) {
    myExcludeFolders.remove(folder);
  }

  public boolean removeExcludeFolder(String url) {
    return myExcludeFolders.removeIf(folder -> folder.getUrl().equals(url));
  }

  public void clearExcludeFolders() {
    myExcludeFolders.clear();
  }

  ContentEntry copy() {
    ContentEntry copy = new ContentEntry(myUrl);
    for (SourceFolder folder : mySourceFolders) copy.mySourceFolders.add(folder.copyTo(copy));
    for (ExcludeFolder folder : myExcludeFolders) copy.myExcludeFolders.add(folder.copyTo(copy));
    return copy;
  }

  private static VirtualFile[] files(List<? extends ContentFolder> folders) {
    List<VirtualFile> files = new ArrayList<>();
    for (ContentFolder folder : folders) {
      VirtualFile file = folder.getFile();
      if (file != null) files.add(file);
    }
    return files.toArray(VirtualFile.EMPTY_ARRAY);
  }
}
