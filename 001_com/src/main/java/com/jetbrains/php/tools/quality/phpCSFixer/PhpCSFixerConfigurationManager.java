/*
 * Provides the PHP CS Fixer configuration manager by wiring two persisted stores into the generic
 * quality tool manager. One store is project-level and kept in php.xml, the other is
 * application-level. The constructor resolves both as services, and callers reach the per-project
 * instance through getInstance.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurationBaseManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSFixerConfigurationManager extends QualityToolConfigurationManager<PhpCSFixerConfiguration> {

  /**
   * With a null project only the application-level store is assigned; the project-level field is
   * not set here.
   */
  public PhpCSFixerConfigurationManager(@Nullable final Project project) {
    super(project);
    if (project != null) {
      myProjectManager = project.getService(PhpCSFixerProjectConfigurationManager.class);
    }
    myApplicationManager = ApplicationManager.getApplication().getService(PhpCSFixerAppConfigurationManager.class);
  }


  /**
   * @param project - to get manager for
   * @return - phpCSFixer configuration manager
   */
  public static PhpCSFixerConfigurationManager getInstance(@NotNull Project project) {
    return project.getService(PhpCSFixerConfigurationManager.class);
  }

  public static final int DEFAULT_MAX_MESSAGES_PER_FILE = 50;

  public static final String CUSTOM_CODING_STANDARD = "Custom";

  public static final String STANDARDS_SEPARATOR = ";";

  /**
   * Project-level settings use the same component name as the application-level store but live in
   * the project's own php.xml.
   */
  @State(name = "PhpCSFixer", storages = @Storage("php.xml"))
  static class PhpCSFixerProjectConfigurationManager extends PhpCSFixerConfigurationBaseManager {
  }

  /**
   * Existing application settings are still read from php.xml, which is marked deprecated, while
   * php-tools.xml is the current file; roaming is disabled for both, so these settings stay on
   * this machine.
   */
  @SuppressWarnings("deprecation")
  @State(name = "PhpCSFixer", storages = {@Storage(value = "php.xml", roamingType = RoamingType.DISABLED, deprecated = true),
    @Storage(value = "php-tools.xml", roamingType = RoamingType.DISABLED)})
  static class PhpCSFixerAppConfigurationManager extends PhpCSFixerConfigurationBaseManager {
  }
}
