package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.config.servers.PhpServer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps paths between this machine and the one the code runs on by the path mappings: a path under a mapping's root
 * takes the other side's root (the longest matching root wins); a path under no mapping is the same on both sides.
 */
public class PhpRemotePathMapper extends PhpPathMapper {
  private final PathMappingSettings myMappings;

  public PhpRemotePathMapper() {
    // With no mappings, every path maps to itself.
    this(List.of());
  }

  /** The server's mappings when it uses them, else none. */
  public PhpRemotePathMapper(@NotNull PhpServer server) {
    // A server with path mappings turned off behaves as if it had no mappings.
    this(server.isUsePathMappings() ? server.getMappings() : List.of());
  }

  public PhpRemotePathMapper(@NotNull List<PathMappingSettings.PathMapping> mappings) {
    // PathMappingSettings does the root matching in both directions.
    myMappings = new PathMappingSettings(mappings);
  }

  @Override
  public @NotNull String getRemoteFilePath(@NotNull String localFileUrl) {
    return myMappings.convertToRemote(VirtualFileManager.extractPath(localFileUrl));
  }

  @Override
  public @NotNull String getLocalPath(@NotNull String remoteFileUrlOrPath) {
    return myMappings.convertToLocal(VirtualFileManager.extractPath(remoteFileUrlOrPath));
  }

  @Override
  public @Nullable VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
    // Null when the mapped path has no file on this machine.
    return LocalFileSystem.getInstance().findFileByPath(getLocalPath(remoteFileUrlOrPath));
  }
}
