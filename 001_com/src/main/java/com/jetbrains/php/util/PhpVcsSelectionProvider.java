/*
 * Offers the version-control "show history" action a selection built from the PHP element under
 * the editor caret. It finds the target element, picks a label matching its kind, and pairs the
 * element's text range with the document of its file. Any missing editor, element, range, file or
 * document, or an element of an unhandled kind, returns null, and then no selection is offered.
 */
package com.jetbrains.php.util;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vcs.VcsBundle;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.vcsUtil.VcsSelection;
import com.intellij.vcsUtil.VcsSelectionProvider;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpVcsSelectionProvider implements VcsSelectionProvider {

  @Override
  @Nullable
  public VcsSelection getSelection(@NotNull DataContext dataContext) {
    Editor editor = dataContext.getData(CommonDataKeys.EDITOR);
    if (editor == null) {
      return null;
    }
    // Takes the element named at the caret; a stale, invalid element is rejected before any of its
    // data is read.
    PsiElement element = TargetElementUtil.findTargetElement(editor, TargetElementUtil.ELEMENT_NAME_ACCEPTED);
    if (element == null)
      return null;
    if (!element.isValid())
      return null;
    String name;
    // Checks run from narrow to broad, so a type that also passes a later check, such as a method
    // that is also a function, gets the first, more specific label.
    if (element instanceof PhpClass)
      name = VcsBundle.message("action.name.show.history.for.class");
    else if (element instanceof Field)
      name = VcsBundle.message("action.name.show.history.for.field");
    else if (element instanceof Method)
      name = VcsBundle.message("action.name.show.history.for.method");
    else if (element instanceof Function)
      name = VcsBundle.message("action.name.show.history.for.function");
    else if (element instanceof GroupStatement)
      name = VcsBundle.message("action.name.show.history.for.code.block");
    else if (element instanceof Statement)
      name = VcsBundle.message("action.name.show.history.for.statement");
    else
      return null;
    // The element's range is used directly as the selection in the file's document.
    final TextRange range = element.getTextRange();
    if (range == null)
      return null;
    final VirtualFile vf = element.getContainingFile().getVirtualFile();
    if (vf == null)
      return null;
    if (!vf.isValid())
      return null;
    // A file with no loaded document cannot provide a selection, so null is returned.
    final Document document = FileDocumentManager.getInstance().getDocument(vf);
    if (document == null)
      return null;
    return new VcsSelection(document, range, name);
  }
}
