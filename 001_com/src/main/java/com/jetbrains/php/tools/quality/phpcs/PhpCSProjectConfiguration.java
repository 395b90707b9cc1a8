/*
 * Keeps the project's selected PHP_CodeSniffer configuration as a workspace-stored service.
 * getInstance looks it up, getState hands the object itself to the serializer, and loadState
 * copies the stored values back into this same instance.
 */
package com.jetbrains.php.tools.quality.phpcs;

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
 * The project's choice of PHP_CodeSniffer configuration, kept in the workspace file.
 */
@State(name = "PhpCSProjectConfiguration",
       storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class PhpCSProjectConfiguration extends QualityToolProjectConfiguration<PhpCSConfiguration>
  implements PersistentStateComponent<PhpCSProjectConfiguration> {

  public static PhpCSProjectConfiguration getInstance(Project project) {
    // One instance per project, obtained from the project's service container.
    return project.getService(PhpCSProjectConfiguration.class);
  }

  @Override
  protected PhpCSQualityToolType getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }

  @Override
  public @Nullable PhpCSProjectConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull PhpCSProjectConfiguration state) {
    // Copying rather than replacing keeps existing references to the service valid after the state
    // is loaded.
    XmlSerializerUtil.copyBean(state, this);
  }
}
