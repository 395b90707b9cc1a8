/*
 * Keeps the project's list of custom format functions as a persistent project service stored in
 * php.xml. getState hands the platform this object itself, and loadState copies the loaded bean's
 * public fields into it, which replaces the functions list.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.XCollection;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The format functions the user added in the project's PHP settings.
 */
@State(name = "PhpCustomFormatFunctions", storages = @Storage("php.xml"))
public final class PhpCustomFormatFunctionsConfiguration implements PersistentStateComponent<PhpCustomFormatFunctionsConfiguration> {
  /**
   * Each entry is written as a format_function element inside a functions element.
   */
  @XCollection(propertyElementName = "functions", elementTypes = PhpCustomFormatFunction.class)
  public List<PhpCustomFormatFunction> functions = new ArrayList<>();

  public static PhpCustomFormatFunctionsConfiguration getInstance(@NotNull Project project) {
    return project.getService(PhpCustomFormatFunctionsConfiguration.class);
  }

  public @NotNull List<PhpCustomFormatFunction> getFunctions() {
    return functions;
  }

  public void setCustomFormatFunctions(@NotNull List<PhpCustomFormatFunction> customFormatFunctions) {
    // Copies the given list, so later changes to the caller's list do not reach the stored
    // settings. getFunctions, by contrast, returns the held list itself.
    functions = new ArrayList<>(customFormatFunctions);
  }

  @Override
  public PhpCustomFormatFunctionsConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull PhpCustomFormatFunctionsConfiguration state) {
    XmlSerializerUtil.copyBean(state, this);
  }
}
