// Stand-in for the platform's InplaceRefactoring: a refactoring that lets the user type a name in the editor. It starts
// a template whose variable is the element's name, with the references in the scope as mirrors; when the template ends
// the refactoring runs (or, cancelled, is cleaned up). Also its switch for showing its balloons in a headless IDE.
package com.intellij.refactoring.rename.inplace;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateState;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingAdapter;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class InplaceRefactoring {
  /**
   * Only stored here; the platform shows its hint balloons in headless runs when this is set.
   */
  private static volatile boolean showBalloonInHeadlessMode;
  protected static final String PRIMARY_VARIABLE_NAME = "PrimaryVariable";

  protected final Project myProject;
  protected final Editor myEditor;
  protected PsiNamedElement myElementToRename;
  protected String myInitialName;
  /** The name the template ended with. */
  protected String myInsertedName;

  protected InplaceRefactoring(Editor editor, PsiNamedElement elementToRename, Project project) {
    myEditor = editor;
    myElementToRename = elementToRename;
    myProject = project;
    myInitialName = elementToRename == null ? null : elementToRename.getName();
  }

  public static void setShowBalloonInHeadlessMode(boolean show) {
    showBalloonInHeadlessMode = show;
  }

  public void setElementToRename(PsiNamedElement elementToRename) {
    myElementToRename = elementToRename;
    myInitialName = elementToRename == null ? null : elementToRename.getName();
  }

  protected PsiNamedElement getVariable() {
    return myElementToRename;
  }

  /** The scope the references are looked for in; null: the element's file. */
  protected PsiElement checkLocalScope() {
    return myElementToRename == null ? null : myElementToRename.getContainingFile();
  }

  protected void addReferenceAtCaret(Collection<? super PsiReference> refs) {
  }

  protected void collectAdditionalElementsToRename(List<? super Pair<PsiElement, TextRange>> stringUsages) {
  }

  /** Starts editing the name; false when there is nothing to edit. */
  public boolean performInplaceRefactoring(LinkedHashSet<String> nameSuggestions) {
    // The suggestions go unused here; the platform offers them as a lookup list while the name is
    // edited.
    PsiNamedElement variable = getVariable();
    if (variable == null) return false;
    PsiElement identifier = variable instanceof PsiNameIdentifierOwner owner ? owner.getNameIdentifier() : variable;
    if (identifier == null) return false;
    List<TextRange> ranges = new ArrayList<>();
    ranges.add(getRangeToRename(variable).shiftRight(variable.getTextRange().getStartOffset()));
    PsiElement scope = checkLocalScope();
    List<PsiReference> refs = new ArrayList<>();
    if (scope != null) refs.addAll(ReferencesSearch.search(variable, new LocalSearchScope(scope)).findAll());
    addReferenceAtCaret(refs);
    for (PsiReference ref : refs) {
      TextRange range = getRangeToRename(ref).shiftRight(ref.getElement().getTextRange().getStartOffset());
      if (!ranges.contains(range)) ranges.add(range);
    }
    List<Pair<PsiElement, TextRange>> stringUsages = new ArrayList<>();
    collectAdditionalElementsToRename(stringUsages);
    for (Pair<PsiElement, TextRange> usage : stringUsages) {
      ranges.add(usage.second.shiftRight(usage.first.getTextRange().getStartOffset()));
    }
    TemplateState state = new TemplateState(myProject, myEditor);
    state.startInPlace(new TemplateImpl("", "", ""), PRIMARY_VARIABLE_NAME, ranges, new TemplateEditingAdapter() {
      @Override
      public void templateFinished(Template template, boolean brokenOff) {
        if (brokenOff) {
          performCleanup();
          moveOffsetAfter(false);
        }
        else {
          TextRange inserted = state.getVariableRange(PRIMARY_VARIABLE_NAME);
          myInsertedName = inserted == null ? null : myEditor.getDocument().getText(inserted);
          performRefactoring();
          moveOffsetAfter(true);
        }
      }

      @Override
      public void templateCancelled(Template template) {
        performCleanup();
        moveOffsetAfter(false);
      }
    });
    afterTemplateStart();
    return true;
  }

  /** The part of the element that holds its name, relative to the element: its name identifier. */
  protected TextRange getRangeToRename(PsiElement element) {
    PsiElement identifier = element instanceof PsiNameIdentifierOwner owner ? owner.getNameIdentifier() : null;
    return identifier == null ? new TextRange(0, element.getTextLength())
                              : identifier.getTextRange().shiftLeft(element.getTextRange().getStartOffset());
  }

  /** The part of the reference's element that names the element. */
  protected TextRange getRangeToRename(PsiReference reference) {
    return reference.getRangeInElement();
  }

  protected void afterTemplateStart() {
  }

  protected abstract boolean performRefactoring();

  protected void performCleanup() {
  }

  protected void revertState() {
  }

  protected void moveOffsetAfter(boolean success) {
  }

  protected boolean shouldSelectAll() {
    return true;
  }

  protected String getCommandName() {
    return "Rename " + myInitialName;
  }
}
