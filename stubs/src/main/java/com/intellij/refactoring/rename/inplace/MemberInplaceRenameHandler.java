// Stand-in for the platform's MemberInplaceRenameHandler: renames a member in place: the element's rename processor
// names the element really renamed (substituteElementToRename), the member renamer edits the name at the caret.
package com.intellij.refactoring.rename.inplace;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

public class MemberInplaceRenameHandler extends VariableInplaceRenameHandler {
  @Override
  protected boolean isAvailable(PsiElement element, Editor editor, PsiFile file) {
    // Any name identifier owner passes here; the platform also asks the language's refactoring
    // support.
    return element instanceof PsiNameIdentifierOwner && editor.getSettings().isVariableInplaceRenameEnabled();
  }

  @Override
  public InplaceRefactoring doRename(PsiElement elementToRename, Editor editor, DataContext dataContext) {
    if (!(elementToRename instanceof PsiNameIdentifierOwner owner)) return null;
    PsiElement substituted = RenamePsiElementProcessor.forElement(elementToRename).substituteElementToRename(elementToRename, editor);
    if (substituted == null) return null;
    MemberInplaceRenamer renamer = createMemberRenamer(substituted, owner, editor);
    return renamer.performInplaceRename() ? renamer : null;
  }

  protected MemberInplaceRenamer createMemberRenamer(PsiElement element, PsiNameIdentifierOwner elementToRename, Editor editor) {
    return new MemberInplaceRenamer(elementToRename, element, editor);
  }
}
