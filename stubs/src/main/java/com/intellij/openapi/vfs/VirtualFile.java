// Stand-in for the platform's VirtualFile: a file or folder (on disk or in memory) with its bytes and children.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.util.UserDataHolderBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class VirtualFile extends UserDataHolderBase implements com.intellij.openapi.util.ModificationTracker {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];
  /** The name of the property a rename changes (see VirtualFilePropertyEvent). */
  public static final String PROP_NAME = "name";

  public abstract String getName();

  public abstract String getPath();

  public String getCanonicalPath() {
    return getPath();
  }

  public CharSequence getNameSequence() {
    return getName();
  }

  /** The file's path in the local file system; other file systems have none. */
  public java.nio.file.Path toNioPath() {
    if (!isInLocalFileSystem()) throw new UnsupportedOperationException("not a local file: " + getPath());
    return java.nio.file.Path.of(getPath());
  }

  public String getUrl() {
    return "file://" + getPath();
  }

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public abstract boolean isWritable();

  public abstract VirtualFile getParent();

  public abstract VirtualFile[] getChildren();

  public abstract byte[] contentsToByteArray() throws IOException;

  public abstract long getTimeStamp();

  public abstract long getLength();

  public long getModificationStamp() {
    // The stamp is the disk time here, not a per-change counter as in the platform, so two writes
    // within one timestamp tick leave it unchanged.
    return getTimeStamp();
  }

  /** A file is a tracker of its own changes. */
  @Override
  public long getModificationCount() {
    return getModificationStamp();
  }

  public InputStream getInputStream() throws IOException {
    return new ByteArrayInputStream(contentsToByteArray());
  }

  public Charset getCharset() {
    // Always UTF-8 here; the platform takes the charset from the file's BOM, type or encoding
    // settings.
    return StandardCharsets.UTF_8;
  }

  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public FileType getFileType() {
    return FileTypeRegistry.getInstance().getFileTypeByFileName(getName());
  }

  public VirtualFile findChild(String name) {
    for (VirtualFile child : getChildren()) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  /** A new empty file of that name in this (local) folder; fails when it exists. */
  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    if (!isInLocalFileSystem()) throw new IOException("cannot create " + name + " in " + getPath());
    java.nio.file.Path path = java.nio.file.Path.of(getPath(), name);
    java.nio.file.Files.createFile(path);
    return LocalFileSystem.getInstance().findFileByNioFile(path);
  }

  /** Deletes this (local) file or empty folder from disk. */
  public void delete(Object requestor) throws IOException {
    if (!isInLocalFileSystem()) throw new IOException("cannot delete " + getPath());
    java.nio.file.Files.delete(java.nio.file.Path.of(getPath()));
  }

  /** The child file of that name, made (empty) on disk when there is none; only local folders can hold new files. */
  public VirtualFile findOrCreateChildData(Object requestor, String name) throws IOException {
    VirtualFile child = findChild(name);
    if (child != null) return child;
    if (!isInLocalFileSystem()) throw new IOException("cannot create " + name + " in " + getPath());
    java.nio.file.Path path = java.nio.file.Path.of(getPath(), name);
    java.nio.file.Files.createFile(path);
    return LocalFileSystem.getInstance().findFileByNioFile(path);
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    VirtualFile file = this;
    for (String part : relativePath.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      file = part.equals("..") ? file.getParent() : file.findChild(part);
      if (file == null) return null;
    }
    return file;
  }

  /** Whether names in the file's folder differ by case alone (as on this machine's disk, unless it is Windows or macOS). */
  public boolean isCaseSensitive() {
    String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
    return !os.startsWith("windows") && !os.startsWith("mac");
  }

  /** The file system the file belongs to (the local disk for the files here). */
  public VirtualFileSystem getFileSystem() {
    return LocalFileSystem.getInstance();
  }

  public boolean isInLocalFileSystem() {
    return false;
  }

  /** The file's path as this machine writes it. */
  public String getPresentableUrl() {
    return getPath().replace('/', java.io.File.separatorChar);
  }

  /** Whether the file is still there. */
  public boolean exists() {
    return isValid();
  }

  public String getPresentableName() {
    return getName();
  }

  /**
   * Makes the file system see the changes on disk under the file; the file systems here read the disk directly, so
   * only the post-runnable runs (later on the event thread when asynchronous, else at once).
   */
  public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
    if (postRunnable == null) return;
    if (asynchronous) com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(postRunnable);
    else postRunnable.run();
  }

  public void refresh(boolean asynchronous, boolean recursive) {
    refresh(asynchronous, recursive, null);
  }

  public CharSequence loadText() throws IOException {
    return new String(contentsToByteArray(), getCharset());
  }

  @Override
  public String toString() {
    return "VirtualFile: " + getPath();
  }

  /** Gives the file another name in its folder. */
  public void rename(Object requestor, String newName) throws java.io.IOException {
    throw new java.io.IOException("cannot rename " + getPath());
  }

  /** Moves the file into another folder. */
  public void move(Object requestor, VirtualFile newParent) throws java.io.IOException {
    throw new java.io.IOException("cannot move " + getPath());
  }
}
