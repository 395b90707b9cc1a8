/*
 * Shows the entry points of a run instead of problems found by a tool. Each updateContent rebuilds
 * the list from the entry points manager of the context's ref manager, grouping entries by
 * namespace name. The single fix offered for any selection removes the chosen elements from that
 * manager.
 */
package com.jetbrains.php.lang.inspections.deadcode.ui;

import com.intellij.analysis.AnalysisBundle;
import com.intellij.codeInspection.ex.EntryPointsManager;
import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.ex.QuickFixAction;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.ui.DefaultInspectionToolPresentation;
import com.jetbrains.php.lang.inspections.reference.PhpRefManager;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;

/**
 * Lists the entry points of a dead-code run (the declarations counted as used whatever refers to them), with the fix
 * that makes one an ordinary declaration again.
 */
public final class PhpEntryPointsPresentation extends DefaultInspectionToolPresentation {
  /**
   * Built once in the constructor and returned for every selection.
   */
  private final QuickFixAction[] myQuickFixActions;

  public PhpEntryPointsPresentation(@NotNull InspectionToolWrapper<?, ?> toolWrapper, @NotNull GlobalInspectionContextImpl context) {
    super(toolWrapper, context);
    myQuickFixActions = new QuickFixAction[]{new MoveEntriesToSuspicious(toolWrapper)};
  }

  @Override
  public void updateContent() {
    // Cleared first so entry points removed since the last update do not stay listed.
    clearContents();
    RefManager refManager = getContext().getRefManager();
    for (RefElement entryPoint : PhpRefManager.getEntryPointsManager(refManager).getEntryPoints(refManager)) {
      // An entry point whose PSI element is not a PhpNamedElement, null included, is left out.
      if (entryPoint.getPsiElement() instanceof PhpNamedElement namedElement) {
        registerContentEntry(entryPoint, namedElement.getNamespaceName());
      }
    }
    // Runs only after every entry point has been registered.
    updateProblemElements();
  }

  @Override
  public QuickFixAction @NotNull [] getQuickFixes(RefEntity @NotNull ... refElements) {
    // The selection is ignored: the same single fix is offered for any elements.
    return myQuickFixActions;
  }

  private final class MoveEntriesToSuspicious extends QuickFixAction {
    private MoveEntriesToSuspicious(@NotNull InspectionToolWrapper<?, ?> toolWrapper) {
      super(AnalysisBundle.message("inspection.dead.code.remove.from.entry.point.quickfix"), null, null, toolWrapper);
    }

    @Override
    protected boolean applyFix(RefEntity @NotNull [] refElements) {
      EntryPointsManager entryPointsManager = PhpRefManager.getEntryPointsManager(getRefManager());
      for (RefEntity refElement : refElements) {
        // Only RefElement items can be entry points; other RefEntity kinds in the selection are
        // skipped.
        if (refElement instanceof RefElement element) entryPointsManager.removeEntryPoint(element);
      }
      // Reports success even when nothing in the selection was a RefElement.
      return true;
    }
  }
}
