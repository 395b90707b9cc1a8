package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * For plugins to extend Plugin to receive the updates of the main json.
 * <br>
 * The client can be registered through the EP:
 * <code>${ComposerConfigClient.EP_NAME}</code> - com.jetbrains.php.composerConfigClient
 */
@ApiStatus.Internal
public interface ComposerConfigClient<T> {
  /**
   * Clients registered here each get their own listener; getPath decides which parts of the config
   * they are told about.
   */
  ExtensionPointName<ComposerConfigClient<?>> EP_NAME = ExtensionPointName.create("com.jetbrains.php.composerConfigClient");

  /*
   * choose a check for provided project and file; by default accepts the main one `composer.json`
   */
  default boolean isAccept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    // The main config can be absent, in which case no file is accepted by default.
    VirtualFile mainConfig = ComposerConfigManager.getInstance(project).getMainConfig();
    return mainConfig != null && mainConfig.equals(virtualFile);
  }

  /**
   * return `null` value to skip consume
   */
  T parse(@NotNull Project project, @NotNull Map<String, JsonElement> elements, @NotNull VirtualFile config);

  /**
   * Called only with non-null data; the listener skips consume when parse returns null.
   */
  void consume(T data, @NotNull Project project);

  /**
   * Default ignores the file, so clients that serve several configs must override this to tell
   * them apart.
   */
  default void consume(T t, @NotNull Project projec, @NotNull VirtualFile config) {
    consume(t, projec);
  }

  /**
   * Each entry is a slash-separated key path, such as "extra/foo"; its last segment becomes the
   * key in the map given to parse.
   */
  @NotNull
  List<String> getPath();
}
