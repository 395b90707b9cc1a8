/*
 * At project startup, except on a Fleet backend or in a headless application, makes sure the
 * project has a selected PHP interpreter. If interpreters are already configured, one is chosen
 * among them. If not, the installed PHP binaries are detected, each one is registered, and then
 * one is chosen. The first interpreter whose reported version reaches the project's language level
 * is chosen, and if none does, the first in the list is used. The choice is written to the project
 * configuration.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInterpreterConfigurationActivity implements StartupActivity {

  @Override
  public void runActivity(@NotNull Project project) {
    if (PlatformUtils.isFleetBackend()) {
      return;
    }
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      return;
    }

    findAndConfigureInterpreters(project, true);
  }

  /**
   * Returns null only when no interpreters are configured and no PHP binaries are found.
   * cacheVersion allows missing PhpInfo to be fetched while choosing.
   */
  public static @Nullable PhpInterpreter findAndConfigureInterpreters(@NotNull Project project, boolean cacheVersion) {
    final PhpInterpretersManagerImpl interpretersManager = PhpInterpretersManagerImpl.getInstance(project);
    final PhpLanguageLevel languageLevel = PhpProjectConfigurationFacade.getInstance(project).
      getProjectSharedConfiguration().getLanguageLevel();

    // Detection runs only when the interpreter list is empty, so existing configurations are never
    // extended with detected binaries.
    if (!interpretersManager.getInterpreters().isEmpty()) return chooseConfiguredInterpreter(project, languageLevel, cacheVersion);

    final Set<PhpSdkType.PhpInterpreterPath> phpInterpreters = PhpSdkType.findInstalledPhpBinaries();
    if (!phpInterpreters.isEmpty()) {
      for (PhpSdkType.PhpInterpreterPath interpreterPath : phpInterpreters) {
        final PhpInterpreter phpInterpreter = interpreterPath.createPhpInterpreter(project);
        interpretersManager.addInterpreter(phpInterpreter);
      }
      return chooseConfiguredInterpreter(project, languageLevel, cacheVersion);
    }

    return null;
  }

  /**
   * Assumes the interpreter list is not empty, because of the final get(0); both calls in this
   * file make sure of that first. Example: with level 7.4 and interpreters [A at 7.2, B with no
   * cached info and cacheVersion false, C at 8.1], A is too old, B is skipped and C is chosen; if
   * C were missing, A would be chosen.
   */
  public static PhpInterpreter chooseConfiguredInterpreter(@NotNull Project project,
                                                           @NotNull PhpLanguageLevel minimalLanguageLevel,
                                                           boolean cacheVersion) {
    final List<PhpInterpreter> interpreters = PhpInterpretersManagerImpl.getInstance(project).getInterpreters();

    for (PhpInterpreter interpreter : interpreters) {
      PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
      // The refreshed result is read back into info, so the interpreter is considered in this
      // pass; the refresh also fills the cache for later lookups.
      if (info == null && cacheVersion) {
        // Checked before the refresh, which may have to run the interpreter, so a cancelled
        // startup stops here.
        ProgressManager.checkCanceled();

        info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).updateAnGet(project, interpreter.getName(), null);
      }
      if (info == null) continue;

      // A version that cannot be parsed gives null, so that interpreter can only be chosen as the
      // fallback.
      final PhpLanguageLevel parse = parse(info);
      if (parse != null && parse.isAtLeast(minimalLanguageLevel)) {
        // Passing null as the old name sets the selection outright instead of renaming an earlier
        // one.
        PhpProjectConfigurationFacade.getInstance(project).updateSelectedInterpreterName(null, interpreter.getName());
        return interpreter;
      }
    }

    final PhpInterpreter phpInterpreter = interpreters.get(0);
    PhpProjectConfigurationFacade.getInstance(project).updateSelectedInterpreterName(null, phpInterpreter.getName());
    return phpInterpreter;
  }

  public static @Nullable PhpLanguageLevel parse(@NotNull PhpInfo phpInfo) {
    return PhpLanguageLevel.parse(phpInfo.getVersion());
  }
}
