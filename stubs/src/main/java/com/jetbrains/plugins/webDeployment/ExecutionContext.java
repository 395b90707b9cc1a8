// Stand-in for the Deployment plug-in's ExecutionContext: a transfer's open connection, resolving server paths under the server's root.
package com.jetbrains.plugins.webDeployment;

import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

public final class ExecutionContext {
  private final FileObject myRoot;

  public ExecutionContext(@NotNull FileObject root) {
    myRoot = root;
  }

  /** The file at the server path (relative to the root; a leading '/' is the root itself); resolving does not create it. */
  @NotNull
  public FileObject findRemoteFile(@NotNull WebServerConfig.RemotePath path, boolean ignoreCache) throws FileSystemException {
    String relative = path.path.replace('\\', '/').replaceAll("^/+", "");
    return relative.isEmpty() ? myRoot : myRoot.resolveFile(relative);
  }
}
