/*
 * Runs when a project opens, and may run during indexing. It notifies the include-path manager,
 * the PHAR manager and the runtime roots provider, then reconciles the non-runtime library root
 * entities.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.jetbrains.php.phar.PharLibraryManager;

import org.jetbrains.annotations.NotNull;

public final class PhpLibraryStartupActivity implements StartupActivity.DumbAware {
  @Override
  public void runActivity(@NotNull Project project) {
    PhpIncludePathManager.getInstance(project).projectOpened();
    PharLibraryManager.getInstance(project).projectOpened();

    PhpRuntimeLibraryRootsProvider.projectOpened(project);
    PhpLibraryRootUtil.registerPhpNonRuntimeRoots(project);
  }
}
