/*
 * Gives each project one PHP_CodeSniffer configuration manager backed by two stores: a
 * project-level one in php.xml and an application-wide one in php-tools.xml. The constructor
 * assigns both stores to the generic manager's fields, and getInstance looks the manager up as a
 * project service. The two nested classes differ only in their @State storage annotations.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurationBaseManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSConfigurationManager extends QualityToolConfigurationManager<PhpCSConfiguration> {

  public final static int DEFAULT_MAX_MESSAGES_PER_FILE = 50;
  public static final String CUSTOM_CODING_STANDARD = "Custom";

  /**
   * With a null project the project store is skipped, so only the application-level manager is
   * assigned.
   */
  public PhpCSConfigurationManager(@Nullable final Project project) {
    super(project);

    if (project != null) {
      myProjectManager = project.getService(PhpCSProjectConfigurationManager.class);
    }

    myApplicationManager = ApplicationManager.getApplication().getService(PhpCSAppConfigurationManager.class);
  }

  public static PhpCSConfigurationManager getInstance(final @NotNull Project project) {
    return project.getService(PhpCSConfigurationManager.class);
  }

  /**
   * Project-level store: settings are kept under the PhpCodeSniffer component name in the
   * project's php.xml.
   */
  @State(
    name = "PhpCodeSniffer",
    storages = @Storage(value = "php.xml")
  )
  static class PhpCSProjectConfigurationManager extends PhpCSConfigurationBaseManager {
  }

  /**
   * Application-level store with roaming disabled, so these settings are not synced between
   * machines. php.xml is listed as a deprecated storage, meaning it can still be read, while new
   * state is written to php-tools.xml.
   */
  @State(name = "PhpCodeSniffer",
    storages = {
      @Storage(value = "php.xml", roamingType = RoamingType.DISABLED, deprecated = true),
      @Storage(value = "php-tools.xml", roamingType = RoamingType.DISABLED)
    }
  )
  static class PhpCSAppConfigurationManager extends PhpCSConfigurationBaseManager {
  }
}
