// Stand-in for the platform's ArchiveFileSystem: a file system of the entries of archive files on the local disk. A path names the
// archive (its root path) followed by the entry's path in it; the subclass says how the two are told apart and reads the archive.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.impl.ArchiveHandler;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ArchiveFileSystem extends VirtualFileSystem {
  /** The path in the form this file system uses, or null when it names no archive. */
  @Nullable
  protected abstract String normalize(@NotNull String path);

  /** The archive's part of a normalized path. */
  @NotNull
  protected abstract String extractRootPath(@NotNull String normalizedPath);

  /** The local path of the archive whose root path this is. */
  @NotNull
  protected abstract String extractLocalPath(@NotNull String rootPath);

  /** The root path of the archive at this local path. */
  @NotNull
  protected abstract String composeRootPath(@NotNull String localPath);

  @NotNull
  protected abstract ArchiveHandler getHandler(@NotNull VirtualFile entryFile);

  protected abstract boolean isCorrectFileType(@NotNull VirtualFile local);

  public abstract VirtualFile findFileByPathIfCached(@NotNull String path);

  public abstract VirtualFile refreshAndFindFileByPath(@NotNull String path);

  public abstract void refresh(boolean asynchronous);

  /** The root of the archive that is this local file, or null when it is not one of this file system's archives. */
  @Nullable
  public VirtualFile getRootByLocal(@NotNull VirtualFile file) {
    return isCorrectFileType(file) ? findFileByPath(composeRootPath(file.getPath())) : null;
  }

  /** The local archive file an entry is in. */
  @Nullable
  public VirtualFile getLocalByEntry(@NotNull VirtualFile entry) {
    return entry instanceof ArchiveEntry ? LocalFileSystem.getInstance().findFileByPath(((ArchiveEntry)entry).myLocalPath) : null;
  }

  /** A file of this file system: the entry at the relative path ("" is the root) in the archive at the local path. */
  final class ArchiveEntry extends VirtualFile {
    private final String myLocalPath;
    private final String myRootPath;
    private final String myRelativePath;

    ArchiveEntry(@NotNull String localPath, @NotNull String rootPath, @NotNull String relativePath) {
      myLocalPath = localPath;
      myRootPath = rootPath;
      myRelativePath = relativePath;
    }

    String getRelativePath() {
      return myRelativePath;
    }

    private ArchiveHandler handler() {
      return getHandler(this);
    }

    @Nullable
    private ArchiveHandler.EntryInfo info() {
      return handler().getEntryInfo(myRelativePath);
    }

    @Override
    public String getName() {
      if (myRelativePath.isEmpty()) {
        int slash = myLocalPath.lastIndexOf('/');
        return myLocalPath.substring(slash + 1);
      }
      return myRelativePath.substring(myRelativePath.lastIndexOf('/') + 1);
    }

    @Override
    public String getPath() {
      return myRelativePath.isEmpty() ? myRootPath : myRootPath + "/" + myRelativePath;
    }

    @Override
    public String getUrl() {
      return getProtocol() + "://" + getPath();
    }

    @Override
    public VirtualFileSystem getFileSystem() {
      return ArchiveFileSystem.this;
    }

    @Override
    public boolean isDirectory() {
      ArchiveHandler.EntryInfo info = info();
      return info != null && info.isDirectory;
    }

    @Override
    public boolean isValid() {
      return info() != null;
    }

    @Override
    public boolean isWritable() {
      return false;
    }

    @Override
    public VirtualFile getParent() {
      if (myRelativePath.isEmpty()) return null;
      int slash = myRelativePath.lastIndexOf('/');
      return new ArchiveEntry(myLocalPath, myRootPath, slash < 0 ? "" : myRelativePath.substring(0, slash));
    }

    @Override
    public VirtualFile[] getChildren() {
      List<String> names = handler().list(myRelativePath);
      VirtualFile[] children = new VirtualFile[names.size()];
      for (int i = 0; i < children.length; i++) {
        children[i] = new ArchiveEntry(myLocalPath, myRootPath, myRelativePath.isEmpty() ? names.get(i) : myRelativePath + "/" + names.get(i));
      }
      return children;
    }

    @Override
    public byte[] contentsToByteArray() throws IOException {
      return handler().contentsToByteArray(myRelativePath);
    }

    @Override
    public long getTimeStamp() {
      ArchiveHandler.EntryInfo info = info();
      return info != null ? info.timestamp : -1;
    }

    @Override
    public long getLength() {
      ArchiveHandler.EntryInfo info = info();
      return info != null ? info.length : 0;
    }

    @Override
    public boolean equals(Object o) {
      // Entries are made anew on each lookup, so compare them with equals, never ==, unlike the
      // platform, which keeps one instance per file.
      return o instanceof ArchiveEntry && ((ArchiveEntry)o).getFileSystem() == getFileSystem() && ((ArchiveEntry)o).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
      return getPath().hashCode();
    }
  }
}
