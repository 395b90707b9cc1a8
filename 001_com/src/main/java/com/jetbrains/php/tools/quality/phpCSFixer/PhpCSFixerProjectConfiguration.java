/*
 * Stores which PHP CS Fixer configuration the project uses, as a project service whose state is
 * written to the workspace file. The component serializes itself: getState returns this object and
 * loadState copies the loaded values back into it.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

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
 * The project's choice of PHP CS Fixer configuration, kept in the workspace file.
 */
@State(name = "PhpCSFixerProjectConfiguration",
       storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class PhpCSFixerProjectConfiguration extends QualityToolProjectConfiguration<PhpCSFixerConfiguration>
  implements PersistentStateComponent<PhpCSFixerProjectConfiguration> {

  public static PhpCSFixerProjectConfiguration getInstance(Project project) {
    return project.getService(PhpCSFixerProjectConfiguration.class);
  }

  @Override
  protected PhpCSFixerQualityToolType getQualityToolType() {
    // Always the same singleton, which ties the inherited configuration logic to the PHP CS Fixer
    // tool.
    return PhpCSFixerQualityToolType.INSTANCE;
  }

  @Override
  public @Nullable PhpCSFixerProjectConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull PhpCSFixerProjectConfiguration state) {
    // Copies into the existing instance rather than replacing it, so callers that got the service
    // through getInstance see the loaded values.
    XmlSerializerUtil.copyBean(state, this);
  }
}
