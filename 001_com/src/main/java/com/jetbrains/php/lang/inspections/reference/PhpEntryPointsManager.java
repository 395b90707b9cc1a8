package com.jetbrains.php.lang.inspections.reference;

import com.intellij.codeInspection.ex.EntryPointsManager;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * The entry points of the PHP dead-code analysis: those of one run, and the project's persistent ones (the project
 * service, saved with the project).
 */
public abstract class PhpEntryPointsManager extends EntryPointsManager {
  /**
   * Returns the project-level instance, which holds the persistent entry points. A run's own entry
   * points come from PhpRefManager.getEntryPointsManager.
   */
  @NotNull
  public static PhpEntryPointsManager getProjectInstance(@NotNull Project project) {
    return project.getService(PhpEntryPointsManager.class);
  }

  /**
   * Makes the constructor and fields initialised with a class entry point entries too.
   */
  public abstract void addEntryPointsForInitializers(@NotNull RefElement refElement, boolean isPersistent);

  /**
   * True when the element matches one of the class patterns the user set as entry points.
   */
  public abstract boolean isAcceptedByPattern(@NotNull PsiElement element);
}
