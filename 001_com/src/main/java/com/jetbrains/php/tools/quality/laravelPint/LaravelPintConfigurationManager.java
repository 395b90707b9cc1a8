/*
 * Project service that gives Pint configurations one manager over two stores. One store is per
 * project and one is per application. Both stores read their configurations through
 * LaravelPintConfigurationBaseManager.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaravelPintConfigurationManager extends QualityToolConfigurationManager<LaravelPintConfiguration> {
  protected LaravelPintConfigurationManager(@Nullable Project project) {
    super(project);
    // The project store is looked up only when a project is given, while the application store is
    // always looked up.
    if (project != null) {
      myProjectManager = project.getService(LaravelPintProjectConfigurationManager.class);
    }
    myApplicationManager = ApplicationManager.getApplication().getService(LaravelPintAppConfigurationManager.class);
  }

  public static LaravelPintConfigurationManager getInstance(@NotNull final Project project) {
    return project.getService(LaravelPintConfigurationManager.class);
  }

  /**
   * Project-level configurations, saved in the project's php.xml under the name LaravelPint.
   */
  @State(name = "LaravelPint", storages = @Storage("php.xml"))
  static class LaravelPintProjectConfigurationManager extends LaravelPintConfigurationBaseManager {
  }

  /**
   * Application-level configurations, which do not roam. php.xml is marked deprecated, so values
   * can still be read from it, while new ones go to php-tools.xml.
   */
  @State(name = "LaravelPint",
    storages = {@Storage(value = "php.xml", roamingType = RoamingType.DISABLED, deprecated = true),
      @Storage(value = "php-tools.xml", roamingType = RoamingType.DISABLED)})
  static class LaravelPintAppConfigurationManager extends LaravelPintConfigurationBaseManager {
  }
}
