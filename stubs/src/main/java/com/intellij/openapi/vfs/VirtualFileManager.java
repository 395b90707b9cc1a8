// Stand-in for the platform's VirtualFileManager: finds virtual files by URL ("file://" paths on this machine, other protocols in the
// file systems the descriptors register as com.intellij.virtualFileSystem).
package com.intellij.openapi.vfs;

public class VirtualFileManager {
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();
  /** Counts changes of the file tree's structure (files made, moved, deleted); the plain file system here reports none. */
  public static final com.intellij.openapi.util.ModificationTracker VFS_STRUCTURE_MODIFICATIONS = new com.intellij.openapi.util.SimpleModificationTracker();
  private static final String SEPARATOR = "://";
  /** The application topic of batches of file changes. */
  public static final com.intellij.util.messages.Topic<com.intellij.openapi.vfs.newvfs.BulkFileListener> VFS_CHANGES =
    new com.intellij.util.messages.Topic<>("VFS changes", com.intellij.openapi.vfs.newvfs.BulkFileListener.class);

  public static VirtualFileManager getInstance() {
    return INSTANCE;
  }

  public static String constructUrl(String protocol, String path) {
    return protocol + SEPARATOR + path;
  }

  public static String extractProtocol(String url) {
    int index = url.indexOf(SEPARATOR);
    return index < 0 ? null : url.substring(0, index);
  }

  public static String extractPath(String url) {
    int index = url.indexOf(SEPARATOR);
    return index < 0 ? url : url.substring(index + SEPARATOR.length());
  }

  public VirtualFile findFileByUrl(String url) {
    String protocol = extractProtocol(url);
    // A URL with no protocol is read as a local path here, while the platform finds no file for
    // it.
    VirtualFileSystem fileSystem = protocol == null ? LocalFileSystem.getInstance() : getFileSystem(protocol);
    return fileSystem != null ? fileSystem.findFileByPath(extractPath(url)) : null;
  }

  /** The file of this number (see VirtualFileWithId): one of this machine's files found so far, or null. */
  public VirtualFile findFileById(int id) {
    return LocalFileSystem.getInstance().findFileById(id);
  }

  /** The file system of the protocol: the local one for "file", else the registered one. */
  public VirtualFileSystem getFileSystem(String protocol) {
    if ("file".equals(protocol)) return LocalFileSystem.getInstance();
    for (Object fileSystem : com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.virtualFileSystem").getExtensionList()) {
      if (fileSystem instanceof VirtualFileSystem && protocol.equals(((VirtualFileSystem)fileSystem).getProtocol())) {
        return (VirtualFileSystem)fileSystem;
      }
    }
    return null;
  }

  private final java.util.List<AsyncFileListener> myAsyncListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Keeps the listener until the disposable is disposed (the plain file system reports no change events). */
  public void addAsyncFileListener(AsyncFileListener listener, com.intellij.openapi.Disposable parentDisposable) {
    myAsyncListeners.add(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> myAsyncListeners.remove(listener));
  }
}
