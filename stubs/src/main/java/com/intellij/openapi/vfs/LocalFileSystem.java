// Stand-in for the platform's LocalFileSystem: virtual files for the paths of this machine's disk.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class LocalFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "file";
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();
  private final Map<Path, VirtualFile> myFiles = new ConcurrentHashMap<>();
  private final java.util.concurrent.atomic.AtomicInteger myNextId = new java.util.concurrent.atomic.AtomicInteger(1);

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  @Override
  public String getProtocol() {
    return "file";
  }

  @Override
  public VirtualFile findFileByPath(String path) {
    return findFileByNioFile(Path.of(path));
  }

  public VirtualFile findFileByIoFile(File file) {
    return findFileByNioFile(file.toPath());
  }

  public VirtualFile findFileByNioFile(Path path) {
    Path normalized = path.toAbsolutePath().normalize();
    if (!Files.exists(normalized)) return null;
    return myFiles.computeIfAbsent(normalized, DiskFile::new);
  }

  /** The file found so far that has this number (see VirtualFileWithId), or null. */
  VirtualFile findFileById(int id) {
    for (VirtualFile file : myFiles.values()) {
      if (((DiskFile)file).myId == id) return file;
    }
    return null;
  }

  private final java.util.List<VirtualFileListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** The listener is told of the changes made through the file system's own writes (see VfsUtil.saveText). */
  public void addVirtualFileListener(VirtualFileListener listener) {
    myListeners.add(listener);
  }

  public void removeVirtualFileListener(VirtualFileListener listener) {
    myListeners.remove(listener);
  }

  void fireContentsChanged(VirtualFile file) {
    VirtualFileEvent event = new VirtualFileEvent(file);
    for (VirtualFileListener listener : myListeners) listener.contentsChanged(event);
  }

  public VirtualFile refreshAndFindFileByPath(String path) {
    return findFileByPath(path);
  }

  public VirtualFile refreshAndFindFileByIoFile(File file) {
    return findFileByIoFile(file);
  }

  /** Refreshes the files (each reads the disk when asked), then runs the post-runnable. */
  public void refreshFiles(Iterable<? extends VirtualFile> files, boolean async, boolean recursive, Runnable onFinish) {
    // The async flag is ignored: every file refreshes and onFinish runs at once on this thread,
    // where the platform may do both later.
    for (VirtualFile file : files) file.refresh(false, recursive);
    if (onFinish != null) onFinish.run();
  }

  private final class DiskFile extends VirtualFile implements VirtualFileWithId {
    private Path myPath;
    private final int myId = myNextId.getAndIncrement();

    @Override
    public int getId() {
      return myId;
    }

    /** Renames the file on disk; this file stands for it under its new path. */
    @Override
    public void rename(Object requestor, String newName) throws IOException {
      // No listener hears of the rename, unlike the platform, which sends a property change for
      // the name.
      Path target = myPath.resolveSibling(newName);
      Files.move(myPath, target);
      myFiles.remove(myPath);
      myPath = target;
      myFiles.put(target, this);
    }

    /** Moves the file on disk into the folder; this file stands for it under its new path. */
    @Override
    public void move(Object requestor, VirtualFile newParent) throws IOException {
      // No listener hears of the move here, while the platform sends a move event.
      Path target = Path.of(newParent.getPath()).resolve(myPath.getFileName());
      Files.move(myPath, target);
      myFiles.remove(myPath);
      myPath = target;
      myFiles.put(target, this);
    }

    private final int myHash;

    DiskFile(Path path) {
      myPath = path;
      myHash = path.hashCode();
    }

    @Override
    public String getName() {
      Path name = myPath.getFileName();
      return name == null ? myPath.toString() : name.toString();
    }

    @Override
    public String getPath() {
      return myPath.toString().replace(File.separatorChar, '/');
    }

    @Override
    public boolean isDirectory() {
      return Files.isDirectory(myPath);
    }

    @Override
    public boolean isValid() {
      return Files.exists(myPath);
    }

    @Override
    public boolean isWritable() {
      return Files.isWritable(myPath);
    }

    @Override
    public VirtualFile getParent() {
      Path parent = myPath.getParent();
      return parent == null ? null : findFileByNioFile(parent);
    }

    @Override
    public VirtualFile[] getChildren() {
      if (!isDirectory()) return EMPTY_ARRAY;
      try (Stream<Path> children = Files.list(myPath)) {
        return children.sorted().map(LocalFileSystem.this::findFileByNioFile).filter(java.util.Objects::nonNull).toArray(VirtualFile[]::new);
      }
      catch (IOException e) {
        return EMPTY_ARRAY;
      }
    }

    @Override
    public byte[] contentsToByteArray() throws IOException {
      return Files.readAllBytes(myPath);
    }

    @Override
    public long getTimeStamp() {
      try {
        return Files.getLastModifiedTime(myPath).toMillis();
      }
      catch (IOException e) {
        return 0;
      }
    }

    @Override
    public long getLength() {
      try {
        return Files.size(myPath);
      }
      catch (IOException e) {
        return 0;
      }
    }

    @Override
    public boolean isInLocalFileSystem() {
      return true;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof DiskFile && ((DiskFile)o).myPath.equals(myPath);
    }

    /** The hash of the path the file was found under: it stays when the file is renamed (one file object a path). */
    @Override
    public int hashCode() {
      return myHash;
    }
  }
}
