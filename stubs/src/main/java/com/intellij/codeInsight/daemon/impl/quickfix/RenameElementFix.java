// Stand-in for the platform's RenameElementFix: renames a named element — to the given name (the element and the
// references to it), or, with none given, through the rename handler registered for it.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenameHandler;
import com.intellij.refactoring.rename.RenameHandlerRegistry;

import java.util.ArrayList;
import java.util.List;

public class RenameElementFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  private final String myNewName;
  private final String myText;

  public RenameElementFix(PsiNamedElement element) {
    this(element, null, null);
  }

  public RenameElementFix(PsiNamedElement element, String newName) {
    this(element, newName, null);
  }

  public RenameElementFix(PsiNamedElement element, String newName, String text) {
    super(element);
    myNewName = newName;
    myText = text;
  }

  @Override
  public String getText() {
    if (myText != null) return myText;
    return myNewName != null ? "Rename to '" + myNewName + "'" : getFamilyName();
  }

  @Override
  public String getFamilyName() {
    return "Rename element";
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public void invoke(Project project, PsiFile psiFile, Editor editor, PsiElement startElement, PsiElement endElement) {
    if (myNewName != null) {
      // Given a name, this stub rewrites each found reference and then calls setName itself,
      // unlike the platform, which runs its rename refactoring with the rename processors and
      // conflict checks.
      List<PsiReference> references = new ArrayList<>(ReferencesSearch.search(startElement).findAll());
      WriteAction.run(() -> {
        for (PsiReference reference : references) reference.handleElementRename(myNewName);
        ((PsiNamedElement)startElement).setName(myNewName);
      });
      return;
    }
    DataContext dataContext = dataId -> CommonDataKeys.PSI_ELEMENT.getName().equals(dataId) ? startElement
                                        : CommonDataKeys.PROJECT.getName().equals(dataId) ? project
                                        : CommonDataKeys.EDITOR.getName().equals(dataId) ? editor
                                        : CommonDataKeys.PSI_FILE.getName().equals(dataId) ? psiFile : null;
    RenameHandler handler = RenameHandlerRegistry.getInstance().getRenameHandler(dataContext);
    if (handler != null) handler.invoke(project, new PsiElement[]{startElement}, dataContext);
  }
}
