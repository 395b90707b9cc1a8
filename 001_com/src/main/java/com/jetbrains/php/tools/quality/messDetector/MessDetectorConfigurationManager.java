/*
 * Gives each project one entry point to its Mess Detector configurations by linking a
 * project-level store and an application-level store of the same base-manager type. getInstance
 * fetches the manager as a project service. The constructor wires both stores into fields
 * inherited from the base class.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurationBaseManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorConfigurationManager extends QualityToolConfigurationManager<MessDetectorConfiguration> {

  /**
   * Matches the default of 50 set in MessDetectorConfiguration.
   */
  public static final int DEFAULT_MAX_MESSAGES_PER_FILE = 50;

  public MessDetectorConfigurationManager(@Nullable Project project) {
    super(project);
    // With a null project, only the application store is set.
    if (project != null) {
      myProjectManager = (QualityToolConfigurationBaseManager)project.getService(MessDetectorProjectConfigurationManager.class);
    }
    myApplicationManager = (QualityToolConfigurationBaseManager)ApplicationManager.getApplication().getService(MessDetectorAppConfigurationManager.class);
  }

  public static MessDetectorConfigurationManager getInstance(@NotNull Project project) {
    return project.getService(MessDetectorConfigurationManager.class);
  }

  /**
   * Project store: state named MessDetector, kept in the project's php.xml.
   */
  @State(name = "MessDetector", storages = {@Storage("php.xml")})
  static class MessDetectorProjectConfigurationManager extends MessDetectorConfigurationBaseManager {
  }

  /**
   * Application store: php.xml is marked deprecated, so old data is read from it and new data is
   * written to php-tools.xml; roaming is off for both.
   */
  @State(name = "MessDetector", storages = {@Storage(value = "php.xml", roamingType = RoamingType.DISABLED, deprecated = true),
    @Storage(value = "php-tools.xml", roamingType = RoamingType.DISABLED)})
  static class MessDetectorAppConfigurationManager extends MessDetectorConfigurationBaseManager {
  }

}
