package com.jetbrains.php.templates;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import org.jetbrains.annotations.NotNull;

/**
 * The choices the new PHP file and class dialogs remember in a project: the file extension last used for each.
 * A project service.
 */
@State(name = "PhpTemplatesSettings")
public final class PhpTemplatesSettings implements PersistentStateComponent<PhpTemplatesSettings> {
  /**
   * These public fields are what gets stored. Empty means no extension has been chosen yet.
   */
  public String NEW_PHP_CLASS_LAST_EXTENSION = "";
  public String NEW_PHP_FILE_LAST_EXTENSION = "";

  public static PhpTemplatesSettings getInstance(@NotNull Project project) {
    return project.getService(PhpTemplatesSettings.class);
  }

  @Override
  public PhpTemplatesSettings getState() {
    // The component is its own state, so loadState copies the loaded fields into this instance.
    return this;
  }

  @Override
  public void loadState(@NotNull PhpTemplatesSettings state) {
    XmlSerializerUtil.copyBean(state, this);
  }
}
