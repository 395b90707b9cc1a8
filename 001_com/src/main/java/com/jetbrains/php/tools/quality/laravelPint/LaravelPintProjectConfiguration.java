/*
 * Keeps the project's Laravel Pint quality-tool settings as a project service that is saved in the
 * workspace file. The platform serializes the service object itself. On load, it copies the values
 * it read into the live instance, so code that holds the instance from getInstance sees the
 * restored settings.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "LaravelPintProjectConfiguration",
       storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class LaravelPintProjectConfiguration extends QualityToolProjectConfiguration<LaravelPintConfiguration>
                                          implements PersistentStateComponent<LaravelPintProjectConfiguration> {

  /**
   * Looks up the project-level service, so every caller in one project shares the same settings
   * object.
   */
  public static LaravelPintProjectConfiguration getInstance(Project project) {
    return project.getService(LaravelPintProjectConfiguration.class);
  }

  @Override
  protected LaravelPintQualityToolType getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }

  @Nullable
  @Override
  public LaravelPintProjectConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull LaravelPintProjectConfiguration state) {
    // Copying the loaded bean into this object, rather than swapping objects, keeps the registered
    // service as the one holding the restored values.
    XmlSerializerUtil.copyBean(state, this);
  }
}
