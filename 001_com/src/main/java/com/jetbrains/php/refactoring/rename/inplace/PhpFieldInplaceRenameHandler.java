/*
 * Starts in-editor renaming of PHP fields, including fields reached only through dynamic property
 * access. isAvailable requires the editor's in-place rename setting plus either a real Field or a
 * dynamic field that PhpDynamicFieldRenameHandler can extract. invoke first tries the adjusted
 * dynamic field target and otherwise falls back to the standard member handler. A renamer built by
 * that handler is a PhpFieldInplaceRenamer.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenameHandler;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenamer;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.refactoring.rename.PhpDynamicFieldRenameHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFieldInplaceRenameHandler extends MemberInplaceRenameHandler {

  @Override
  protected boolean isAvailable(@Nullable PsiElement element, @NotNull Editor editor, @NotNull PsiFile file) {
    return editor.getSettings().isVariableInplaceRenameEnabled() &&
           (PhpDynamicFieldRenameHandler.canExtractDynamicField(element, editor) || element instanceof Field);
  }

  @Override
  public void invoke(@NotNull Project project,
                     Editor editor,
                     PsiFile file,
                     DataContext dataContext) {
    // A non-null result means the caret is on a dynamic field, which is renamed directly and skips
    // the superclass's own target lookup.
    Field field = PhpDynamicFieldRenameHandler.getAdjustedDynamicFieldTarget(editor, dataContext);
    if (field != null) {
      // Scrolling happens before doRename so the caret, where the rename starts, is on screen.
      editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
      doRename(field, editor, dataContext);
      return;
    }

    super.invoke(project, editor, file, dataContext);
  }

  @Override
  protected @NotNull MemberInplaceRenamer createMemberRenamer(@NotNull PsiElement element,
                                                             @NotNull PsiNameIdentifierOwner elementToRename,
                                                             @NotNull Editor editor) {
    // The platform passes the element to rename second, while the renamer's constructor takes it
    // first.
    return new PhpFieldInplaceRenamer(elementToRename, element, editor);
  }
}
