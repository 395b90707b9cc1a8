/*
 * A project service that persists itself: getState gives the platform this same object to
 * serialize, and loadState copies the stored bean's properties onto it. getQualityToolType ties
 * the shared base logic to Mess Detector.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's choice of PHP Mess Detector configuration, kept in the workspace file.
 */
@State(name = "MessDetectorProjectConfiguration",
       storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class MessDetectorProjectConfiguration extends QualityToolProjectConfiguration<MessDetectorConfiguration>
  implements PersistentStateComponent<MessDetectorProjectConfiguration> {

  public static MessDetectorProjectConfiguration getInstance(Project project) {
    return project.getService(MessDetectorProjectConfiguration.class);
  }

  @Override
  protected MessDetectorQualityToolType getQualityToolType() {
    return MessDetectorQualityToolType.INSTANCE;
  }

  @Override
  public @Nullable MessDetectorProjectConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull MessDetectorProjectConfiguration state) {
    // Copying into this object, rather than keeping the state object, means whoever already holds
    // the instance from getInstance sees the loaded values.
    XmlSerializerUtil.copyBean(state, this);
  }
}
