// Stand-in for the platform's RenamePsiElementProcessor: how an element is renamed. The processor for an element is the
// first registered one that can process it, else the default: each usage's reference takes the new name, then the element.
package com.intellij.refactoring.rename;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.usageView.UsageInfo;

public class RenamePsiElementProcessor {
  public static final ExtensionPointName<RenamePsiElementProcessor> EP_NAME = ExtensionPointName.create("com.intellij.renamePsiElementProcessor");
  private static final RenamePsiElementProcessor DEFAULT = new RenamePsiElementProcessor();

  public boolean canProcessElement(PsiElement element) {
    return element instanceof PsiNamedElement;
  }

  public static RenamePsiElementProcessor forElement(PsiElement element) {
    for (RenamePsiElementProcessor processor : EP_NAME.getExtensionList()) {
      if (processor.canProcessElement(element)) return processor;
    }
    return DEFAULT;
  }

  public void renameElement(PsiElement element, String newName, UsageInfo[] usages, RefactoringElementListener listener) {
    for (UsageInfo usage : usages) {
      PsiReference reference = usage.getReference();
      if (reference != null && !usage.isNonCodeUsage) reference.handleElementRename(newName);
    }
    PsiElement renamed = element instanceof PsiNamedElement named ? named.setName(newName) : element;
    if (listener != null) listener.elementRenamed(renamed != null ? renamed : element);
  }

  /** The element the rename is really about (e.g. the declaration a usage stands for); by default the element itself. */
  public PsiElement substituteElementToRename(PsiElement element, com.intellij.openapi.editor.Editor editor) {
    return element;
  }

  /** The same, handing the element on to the callback (which may ask the user first). */
  public void substituteElementToRename(PsiElement element, com.intellij.openapi.editor.Editor editor,
                                        com.intellij.openapi.util.Pass<? super PsiElement> renameCallback) {
    PsiElement substituted = substituteElementToRename(element, editor);
    if (substituted != null) renameCallback.pass(substituted);
  }

  /** Adds the elements renamed along with this one (and their new names). */
  public void prepareRenaming(PsiElement element, String newName, java.util.Map<PsiElement, String> allRenames) {
  }

  /** The references to the element in the scope. */
  public java.util.Collection<PsiReference> findReferences(PsiElement element, com.intellij.psi.search.SearchScope searchScope,
                                                           boolean searchInCommentsAndStrings) {
    return com.intellij.psi.search.searches.ReferencesSearch.search(element, searchScope).findAll();
  }

  /** Adds the usages at which the new name would clash with another element. */
  public void findCollisions(PsiElement element, String newName, java.util.Map<? extends PsiElement, String> allRenames,
                             java.util.List<UsageInfo> result) {
  }

  /** Adds the conflicts the new name would bring with elements there already. */
  public void findExistingNameConflicts(PsiElement element, String newName, com.intellij.util.containers.MultiMap<PsiElement, String> conflicts) {
  }

  public boolean isToSearchInComments(PsiElement element) {
    return false;
  }

  public void setToSearchInComments(PsiElement element, boolean enabled) {
  }

  public boolean isToSearchForTextOccurrences(PsiElement element) {
    return false;
  }

  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
  }

  /** The dialog that asks for the new name. */
  public RenameDialog createRenameDialog(com.intellij.openapi.project.Project project, PsiElement element, PsiElement nameSuggestionContext,
                                         com.intellij.openapi.editor.Editor editor) {
    return new RenameDialog(project, element, nameSuggestionContext, editor);
  }
}
