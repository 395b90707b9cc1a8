/*
 * Translates between a deployment server's path mappings and PHP path mappings. getMappings
 * prefixes each deploy path with a combined server root, giving local-to-full-remote pairs.
 * findLocalPath goes the other way: it strips the server's root folder from a remote path and asks
 * the publish configuration for the nearest mapping. findLocalFile resolves that local path in the
 * local file system. getPathRemainder and its helpers align leading slashes before the root is
 * stripped.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPathMappingsConverter {
  private static final Logger LOG = Logger.getInstance(PhpPathMappingsConverter.class);

  @NotNull
  public static List<PathMappingSettings.PathMapping> getMappings(@NotNull Project project, @NotNull WebServerConfig webConfig, @NotNull String pathToRoot) {
    FileTransferConfig transferConfig = webConfig.getFileTransferConfig();
    // With no pathToRoot given and MOUNT access, the web server's root path is used; otherwise the
    // transfer config's root folder is used.
    String root = StringUtil.isEmpty(pathToRoot) && transferConfig.getAccessType() == AccessType.MOUNT
                  ? webConfig.getRootPath().path : transferConfig.getRootFolder();
    // If either part is empty the other is used alone (trimmed); if both are present they are
    // joined with '/'.
    if (StringUtil.isEmpty(pathToRoot)) {
      pathToRoot = root.trim();
    }
    else if (StringUtil.isEmpty(root)) {
      pathToRoot = pathToRoot.trim();
    }
    else {
      pathToRoot = DeploymentPathUtils.join(pathToRoot.trim(), root.trim(),'/');
    }
    // Only one trailing separator is removed: "/srv/www/" becomes "/srv/www", and a root of just
    // "/" becomes "".
    if (pathToRoot.endsWith("/") || pathToRoot.endsWith("\\")) {
      pathToRoot = pathToRoot.substring(0, pathToRoot.length() - 1); // ensure it has no slash at the end
    }

    PublishConfig publishConfig = PublishConfig.getInstance(project);
    List<DeploymentPathMapping> mappings = publishConfig.getPathMappings(webConfig.getId());
    List<PathMappingSettings.PathMapping> pathMappings = new ArrayList<>(mappings.size());

    for (DeploymentPathMapping mapping : mappings) {
      // Entries without a local path or a deploy path are skipped, so the result can be shorter
      // than the deployment list.
      if (StringUtil.isEmpty(mapping.getLocalPath()) || StringUtil.isEmpty(mapping.getDeployPath())) {
        continue;
      }
      String fullRemotePath = DeploymentPathUtils.join(pathToRoot, mapping.getDeployPath(), '/');
      pathMappings.add(new PathMappingSettings.PathMapping(mapping.getLocalPath(), fullRemotePath));
    }
    return pathMappings;
  }
  @Nullable
  public static VirtualFile findLocalFile(@NotNull WebServerConfig.RemotePath path,
                                          @NotNull WebServerConfig server,
                                          @NotNull PublishConfig publishConfig) {
    String localPath = findLocalPath(path, server, publishConfig);
    // A null or empty local path returns null without asking the file system.
    return StringUtil.isEmpty(localPath) ? null : LocalFileSystem.getInstance().findFileByPath(localPath);
  }

  @Nullable
  public static String findLocalPath(@NotNull WebServerConfig.RemotePath path,
                                     @NotNull WebServerConfig server,
                                     @NotNull PublishConfig publishConfig) {
    FileTransferConfig transferConfig = server.getFileTransferConfig();
    String root = transferConfig.getRootFolder();
    // With no root folder there is nothing to strip, so the method falls through and returns null.
    if (StringUtil.isNotEmpty(root)) {
      boolean isProtocolBased = transferConfig.getAccessType().isProtocolBased();
      // Protocol-based access asks for the remainder to be given a leading slash.
      String relativePath = getPathRemainder(path.path, root, isProtocolBased);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Server: " + server.getName() + " root: " + root + ", full path: " + path.path + ", relative: " + relativePath);
      }

      if (StringUtil.isNotEmpty(relativePath)) {
        WebServerConfig.RemotePath relative = new WebServerConfig.RemotePath(relativePath);
        final DeploymentPathMapping mapping =
          (DeploymentPathMapping)publishConfig.getNearestMappingDeploy2Local(relative, false, server).getFirst();
        if (mapping != null) {
          String remainder = DeploymentPathMapping.getPathRemainderForRemotePath(relative, server, mapping.getDeployPath());
          // A mapping was found, but the path does not lie under its deploy path, so the
          // conversion is refused and logged.
          if (remainder == null) {
            LOG.warn("Can not convert remote path '" + path.path + "' by '" + server.getName() + "' deployment server");
            return null;
          }
          return mapping.mapToLocalPath(relative, server);
        }
      }
    }
    return null;
  }

  @Nullable
  public static String getPathRemainder(@NotNull String remotePath, @NotNull String pathToRoot, boolean shouldBeRelative) {
    // When the remote path starts with '/' or '\\', the root is given a leading "/" too, so
    // "/var/www/a.php" is compared against "/var/www" rather than "var/www".
    if (isRelative(remotePath)) {
      pathToRoot = ensureRelative(pathToRoot);
    }
    String relativePath = DeploymentPathUtils.getPathRemainder(pathToRoot, remotePath, true);
    // The leading-slash form is applied only when asked for and when the remainder is non-empty,
    // so an empty or null remainder passes through unchanged.
    return shouldBeRelative && StringUtil.isNotEmpty(relativePath) ? ensureRelative(relativePath) : relativePath;
  }

  @NotNull
  private static String ensureRelative(@NotNull String path) {
    // Prepends "/" unless the path already starts with '/' or '\\': "a/b" becomes "/a/b".
    return isRelative(path) ? path : "/" + path;
  }

  private static boolean isRelative(@NotNull String path) {
    return path.startsWith("/") || path.startsWith("\\");
  }
}
