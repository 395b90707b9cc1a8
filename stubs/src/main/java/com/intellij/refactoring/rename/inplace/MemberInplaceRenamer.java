// Stand-in for the platform's MemberInplaceRenamer: renames a member (a class, function, constant …) in the editor: its
// name in the editor's file is edited as a template, and when the template ends the rename processor renames the
// element (the substituted one, e.g. a class for its constructor) and its references in the whole project.
package com.intellij.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.rename.RenameProcessor;

import java.util.LinkedHashSet;

public class MemberInplaceRenamer extends VariableInplaceRenamer {
  private final PsiElement mySubstituted;

  public MemberInplaceRenamer(PsiNamedElement elementToRename, PsiElement substituted, Editor editor) {
    this(elementToRename, substituted, editor, elementToRename.getName(), elementToRename.getName());
  }

  public MemberInplaceRenamer(PsiNamedElement elementToRename, PsiElement substituted, Editor editor, String initialName, String oldName) {
    super(elementToRename, editor, elementToRename.getProject(), initialName, oldName);
    mySubstituted = substituted;
  }

  /** The element the rename processor renames. */
  protected PsiElement getSubstituted() {
    return mySubstituted != null ? mySubstituted : getVariable();
  }

  /** A member is edited in the editor's file; the processor renames the rest. */
  @Override
  protected PsiElement checkLocalScope() {
    return myElementToRename.getContainingFile();
  }

  @Override
  protected boolean performRefactoring() {
    String newName = myInsertedName;
    if (newName == null || newName.equals(myOldName)) return false;
    restoreOldName();
    if (!isIdentifier(newName, myElementToRename.getLanguage())) {
      performOnInvalidIdentifier(newName, new LinkedHashSet<>());
      return false;
    }
    // Comments and text are never searched here; the platform takes both options from the
    // element's rename processor.
    new RenameProcessor(myProject, getSubstituted(), newName, false, false).run();
    return true;
  }

  @Override
  protected VariableInplaceRenamer createInplaceRenamerToRestart(PsiNamedElement variable, Editor editor, String initialName) {
    return new MemberInplaceRenamer(variable, getSubstituted(), editor, initialName, myOldName);
  }
}
