// Stand-in for the platform's ProblemsHolder: collects the problems an inspection's visitor reports in one file.
package com.intellij.codeInspection;

import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
  private final InspectionManager myManager;
  private final PsiFile myFile;
  private final boolean myOnTheFly;
  private final List<ProblemDescriptor> myProblems = new ArrayList<>();

  public ProblemsHolder(InspectionManager manager, PsiFile file, boolean onTheFly) {
    myManager = manager;
    myFile = file;
    myOnTheFly = onTheFly;
  }

  /**
   * Every descriptor is stored as given. The platform first checks that the element lies in this
   * holder's file, and reports a problem on an element from another file against its own file
   * instead of saving it unchanged.
   */
  public void registerProblem(ProblemDescriptor problemDescriptor) {
    myProblems.add(problemDescriptor);
  }

  public void registerProblem(PsiElement psiElement, String descriptionTemplate, LocalQuickFix... fixes) {
    registerProblem(psiElement, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes);
  }

  public void registerProblem(PsiElement psiElement, String descriptionTemplate, ProblemHighlightType highlightType,
                              LocalQuickFix... fixes) {
    registerProblem(myManager.createProblemDescriptor(psiElement, descriptionTemplate, myOnTheFly, fixes, highlightType));
  }

  public void registerProblem(PsiElement psiElement, String descriptionTemplate, ProblemHighlightType highlightType,
                              TextRange rangeInElement, LocalQuickFix... fixes) {
    registerProblem(myManager.createProblemDescriptor(psiElement, rangeInElement, descriptionTemplate, highlightType, myOnTheFly, fixes));
  }

  public void registerProblem(PsiElement psiElement, TextRange rangeInElement, String descriptionTemplate, LocalQuickFix... fixes) {
    registerProblem(psiElement, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, rangeInElement, fixes);
  }

  /** A problem at the reference's range in its element, with the fixes the reference offers. */
  public void registerProblem(com.intellij.psi.PsiReference reference, String descriptionTemplate, ProblemHighlightType highlightType) {
    LocalQuickFix[] fixes = reference instanceof LocalQuickFixProvider provider ? provider.getQuickFixes() : null;
    registerProblem(reference.getElement(), descriptionTemplate, highlightType, reference.getRangeInElement(),
                    fixes == null ? LocalQuickFix.EMPTY_ARRAY : fixes);
  }

  public void registerProblem(com.intellij.psi.PsiReference reference, ProblemHighlightType highlightType) {
    registerProblem(reference, ProblemsHolder.unresolvedReferenceMessage(reference), highlightType);
  }

  /** The usual text of a reference that does not resolve. */
  public static String unresolvedReferenceMessage(com.intellij.psi.PsiReference reference) {
    // This stub always builds this fixed text. The platform first uses the pattern of a reference
    // that implements EmptyResolveMessageProvider, and falls back to its bundled default message
    // only for other references.
    return "Cannot resolve symbol '" + reference.getCanonicalText() + "'";
  }

  /** Starts a problem whose range, highlighting and fixes are set before {@link ProblemBuilder#register()}. */
  public ProblemBuilder problem(PsiElement psiElement, String descriptionTemplate) {
    return new ProblemBuilder(psiElement, descriptionTemplate);
  }

  public List<ProblemDescriptor> getResults() {
    return myProblems;
  }

  public ProblemDescriptor[] getResultsArray() {
    return myProblems.toArray(ProblemDescriptor.EMPTY_ARRAY);
  }

  public boolean hasResults() {
    return !myProblems.isEmpty();
  }

  public int getResultCount() {
    return myProblems.size();
  }

  public InspectionManager getManager() {
    return myManager;
  }

  public PsiFile getFile() {
    return myFile;
  }

  public Project getProject() {
    return myManager.getProject();
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  public final class ProblemBuilder {
    private final PsiElement myElement;
    private final String myDescriptionTemplate;
    private final List<LocalQuickFix> myFixes = new ArrayList<>();
    private ProblemHighlightType myHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    private TextRange myRange;

    private ProblemBuilder(PsiElement element, String descriptionTemplate) {
      myElement = element;
      myDescriptionTemplate = descriptionTemplate;
    }

    public ProblemBuilder range(TextRange rangeInElement) {
      myRange = rangeInElement;
      return this;
    }

    public ProblemBuilder highlight(ProblemHighlightType highlightType) {
      myHighlightType = highlightType;
      return this;
    }

    public ProblemBuilder fix(LocalQuickFix fix) {
      myFixes.add(fix);
      return this;
    }

    public ProblemBuilder fix(ModCommandAction action) {
      return fix(LocalQuickFix.from(action));
    }

    public ProblemBuilder maybeFix(LocalQuickFix fix) {
      return fix == null ? this : fix(fix);
    }

    public ProblemBuilder maybeFix(ModCommandAction action) {
      return action == null ? this : fix(action);
    }

    public void register() {
      registerProblem(myElement, myDescriptionTemplate, myHighlightType, myRange, myFixes.toArray(LocalQuickFix.EMPTY_ARRAY));
    }
  }
}
