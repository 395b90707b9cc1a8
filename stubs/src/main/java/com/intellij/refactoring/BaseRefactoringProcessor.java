// Stand-in for the platform's BaseRefactoringProcessor: finds a refactoring's usages, lets it check them, then runs it as one write command.
// This host shows no usage preview and no conflicts dialog: a refactoring with conflicts does not run.
package com.intellij.refactoring;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringTransaction;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.MultiMap;

import java.util.Arrays;
import java.util.Collection;

public abstract class BaseRefactoringProcessor {
  protected final Project myProject;
  protected final SearchScope myRefactoringScope;
  private final Runnable myPrepareSuccessfulSwingThreadCallback;

  protected BaseRefactoringProcessor(Project project) {
    this(project, null);
  }

  protected BaseRefactoringProcessor(Project project, Runnable prepareSuccessfulCallback) {
    this(project, GlobalSearchScope.projectScope(project), prepareSuccessfulCallback);
  }

  protected BaseRefactoringProcessor(Project project, SearchScope refactoringScope, Runnable prepareSuccessfulCallback) {
    myProject = project;
    myRefactoringScope = refactoringScope;
    myPrepareSuccessfulSwingThreadCallback = prepareSuccessfulCallback;
  }

  protected abstract UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages);

  protected abstract UsageInfo[] findUsages();

  protected abstract void performRefactoring(UsageInfo[] usages);

  protected abstract String getCommandName();

  /** Checks the usages before the refactoring runs; false stops it. */
  protected boolean preprocessUsages(Ref<UsageInfo[]> refUsages) {
    prepareSuccessful();
    return true;
  }

  protected final void prepareSuccessful() {
    if (myPrepareSuccessfulSwingThreadCallback != null) myPrepareSuccessfulSwingThreadCallback.run();
  }

  /** True when there are none: conflicts would need the user's consent, which this host cannot ask for. */
  protected boolean showConflicts(MultiMap<PsiElement, String> conflicts, UsageInfo[] usages) {
    if (conflicts.isEmpty()) return true;
    for (String conflict : conflicts.values()) {
      System.err.println("refactoring conflict: " + conflict);
    }
    return false;
  }

  protected RefactoringTransaction getTransaction() {
    return new RefactoringTransaction() {};
  }

  protected Collection<? extends PsiElement> getElementsToWrite(UsageViewDescriptor descriptor) {
    return Arrays.asList(descriptor.getElements());
  }

  /** This host has no usage view to preview in: the refactoring runs at once either way. */
  public void setPreviewUsages(boolean previewUsages) {
  }

  public final void run() {
    Ref<UsageInfo[]> refUsages = new Ref<>(findUsages());
    if (!preprocessUsages(refUsages)) return;
    for (PsiElement element : getElementsToWrite(createUsageViewDescriptor(refUsages.get()))) {
      // A read-only element stops the refactoring here without a word; the platform first offers
      // to make the files writable.
      if (!element.isWritable()) return;
    }
    WriteCommandAction.runWriteCommandAction(myProject, getCommandName(), null, () -> performRefactoring(refUsages.get()));
  }
}
