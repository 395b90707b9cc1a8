// Stand-in for the platform's PluginDownloader: installs a downloaded plug-in archive into the plug-ins folder
// (idea.plugins.path, else "plugins" under the config folder); it is active after a restart.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.ide.plugins.InstalledPluginsState;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.extensions.PluginId;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class PluginDownloader {
  private final PluginId id;
  private final Path file;

  public PluginDownloader(PluginId id, Path file) {
    this.id = id;
    this.file = file;
  }

  public PluginId getId() {
    return id;
  }

  public void install() throws IOException {
    String folder = System.getProperty("idea.plugins.path");
    Path plugins = folder != null ? Path.of(folder) : PathManager.getConfigDir().resolve("plugins");
    Files.createDirectories(plugins);
    Files.copy(file, plugins.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    InstalledPluginsState.getInstance().onPluginInstall(id);
  }
}
