/*
 * Picks the PHPUnit test template that a new-test-from-class action starts with, based on the
 * PHPUnit version recorded for the project's interpreter. The public constructor passes the
 * bundled name, description and icon to the parent action. getDefaultTestCreateInfo reads the
 * project interpreter, finds PHPUnit settings for it and the file location, and compares the
 * cached version string.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.testFramework.PhpUnit6TestCreateInfo;
import com.jetbrains.php.testFramework.PhpUnitTestCreateInfo;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitNewTestFromClassAction extends PhpNewTestAction {
  public PhpUnitNewTestFromClassAction() {
    this(PhpBundle.message("actions.new.phpunit.class.action.name"), PhpBundle.message("actions.new.phpunit.class.action.description"),
         PhpIcons.PHPUNIT);
  }

  /**
   * Lets subclasses keep this template choice while showing their own action name, description and
   * icon.
   */
  protected PhpUnitNewTestFromClassAction(@NotNull @NlsActions.ActionText String actionName,
                                          @NotNull @NlsActions.ActionDescription String description,
                                          @NotNull Icon icon) {
    super(actionName, description, icon);
  }

  /**
   * Returns the PHPUnit 6 template whenever settings are missing, the cached version is null or
   * empty, or it compares at or above 6.0.0; for example, a cached 5.7.27 picks the older template
   * while 9.5.0 picks the newer one.
   */
  @Override
  @Nullable
  protected PhpTestCreateInfo getDefaultTestCreateInfo(@NotNull Project project, @Nullable VirtualFile locationContext) {
    final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
    final PhpInterpreter phpInterpreter = facade.getInterpreter();

    final PhpUnitSettingsManager settingsManager = PhpUnitSettingsManager.getInstance(project);
    // A null result here skips the version check entirely.
    PhpUnitSettings phpUnitSettings = settingsManager.getSettingsByInterpreter(phpInterpreter, locationContext);
    if (phpUnitSettings != null) {
      // a known PHPUnit version below 6.0.0 gets the pre-6 test template
      final String currentVersion = PhpTestFrameworkVersionCache.getCache(project, phpUnitSettings);
      if (StringUtil.isNotEmpty(currentVersion) && PhpTestFrameworkVersionDetector.versionCompare(currentVersion, "6.0.0") < 0) {
        return PhpUnitTestCreateInfo.INSTANCE;
      }
    }

    return PhpUnit6TestCreateInfo.INSTANCE;
  }
}
