/*
 * Holds the project's Smarty tag delimiters, persisted in smarty.xml. The instance is its own
 * state: getState returns it, and loadState copies the loaded bean's fields onto it.
 */
package com.jetbrains.smarty.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The project's Smarty settings: the delimiters that open and close a tag.
 */
@State(name = "SmartyConfiguration", storages = @Storage("smarty.xml"))
public final class SmartyConfiguration implements PersistentStateComponent<SmartyConfiguration> {
  public static final Pair<String, String> DEFAULT_DELIMITERS = Pair.create("{", "}");

  /**
   * Public fields are what the XML serializer stores and restores.
   */
  public String LEFT_DELIMITER = DEFAULT_DELIMITERS.first;
  public String RIGHT_DELIMITER = DEFAULT_DELIMITERS.second;

  public static SmartyConfiguration getInstance(@NotNull Project project) {
    return project.getService(SmartyConfiguration.class);
  }

  /** The left and right delimiters; the defaults where either is left empty. */
  @NotNull
  public Pair<String, String> getSmartyDelimiters() {
    // Both default delimiters are returned whenever either is missing, never a mix: a left "{{"
    // with an empty right gives "{" and "}".
    if (LEFT_DELIMITER == null || LEFT_DELIMITER.isEmpty() || RIGHT_DELIMITER == null || RIGHT_DELIMITER.isEmpty()) {
      return DEFAULT_DELIMITERS;
    }
    return Pair.create(LEFT_DELIMITER, RIGHT_DELIMITER);
  }

  @Override
  public SmartyConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull SmartyConfiguration state) {
    // Copies the loaded values into this instance, so holders of the service see them.
    XmlSerializerUtil.copyBean(state, this);
  }
}
