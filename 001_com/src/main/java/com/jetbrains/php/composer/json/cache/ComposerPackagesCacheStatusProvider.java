/*
 * Holds one application-wide status describing how the Composer package cache was last filled.
 * Whenever the status is set, it restarts code analysis on the project's composer.json so that
 * results depending on it are refreshed.
 */
package com.jetbrains.php.composer.json.cache;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;

public class ComposerPackagesCacheStatusProvider {

  private Status myStatus = Status.NOT_DEFINED;

  public static ComposerPackagesCacheStatusProvider getInstance() {
    return ApplicationManager.getApplication().getService(ComposerPackagesCacheStatusProvider.class);
  }

  public Status getStatus() {
    return myStatus;
  }

  /**
   * The status is always stored first. The analysis restart needs both a project and a file, and
   * is skipped when the file is no longer valid.
   */
  public void setStatus(Status myStatus, @Nullable Project project, @Nullable PsiFile psiFile) {
    this.myStatus = myStatus;
    if (project != null && psiFile != null) {
      if (ReadAction.compute(() -> psiFile.isValid())) {
        ReadAction.run(() -> DaemonCodeAnalyzer.getInstance(project).restart(psiFile));
      }
    }
  }

  public enum Status {
    EMPTY, PACKAGIST, COMPOSER, REFRESHING, REUSED, NOT_DEFINED, INVALID_JSON
  }
}
