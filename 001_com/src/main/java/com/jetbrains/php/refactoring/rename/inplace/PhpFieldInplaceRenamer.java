/*
 * Adapts the platform in-place member renamer to PHP fields and to the fake field elements that
 * PhpClassImpl provides. Before the template starts, it moves the caret inside the identifier part
 * of the reference or element under it. getVariable recovers a fake field that has become invalid
 * by resolving the field reference again at the range remembered in myRenameOffset. The range
 * helpers, acceptReference and isIdentifier decide which part of each occurrence is edited and
 * which new names are allowed. Restarting and editor selection reuse helpers from
 * PhpVariableInplaceRenamer.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenamer;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenamer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl.MyRenamableFakePsiElement;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldInplaceRenamer  extends MemberInplaceRenamer {
  public PhpFieldInplaceRenamer(@NotNull PsiNamedElement elementToRename, PsiElement substituted, Editor editor) {
    super(elementToRename, substituted, editor);
  }

  public PhpFieldInplaceRenamer(@NotNull PsiNamedElement elementToRename, PsiElement substituted, Editor editor, String initialName, String oldName) {
    super(elementToRename, substituted, editor, initialName, oldName);
  }

  @Override
  protected boolean buildTemplateAndStart(@NotNull Collection<PsiReference> refs,
                                          @NotNull Collection<Pair<PsiElement, TextRange>> stringUsages,
                                          @NotNull PsiElement scope,
                                          @NotNull PsiFile containingFile) {
    final int offset = myEditor.getCaretModel().getOffset();
    PsiFile psiFile = PsiDocumentManager.getInstance(myProject).getPsiFile(myEditor.getDocument());
    // If the document has no PSI file, the file passed in by the caller is used instead.
    if (psiFile == null) psiFile = containingFile;

    final PsiElement elementAtCaret = psiFile.findElementAt(offset);
    final PsiReference refAtCaret = PhpRefactoringUtil.getReferenceAtCaret(psiFile, myEditor);
    // A reference at the caret takes priority: the caret is kept within that reference's
    // identifier range. Otherwise it is kept within the whole text of the element at the caret.
    if (refAtCaret != null) {
      final PsiElement refElement = refAtCaret.getElement();
      TextRange range = PhpRefactoringUtil.getVariableIdentifierRange(refAtCaret.getRangeInElement(), refElement);
      PhpRefactoringUtil.adjustCaretOffsetToIdentifierRange(myEditor, refElement, range);
    }
    else if (elementAtCaret != null) {
      PhpRefactoringUtil.adjustCaretOffsetToIdentifierRange(myEditor, elementAtCaret, new TextRange(0, elementAtCaret.getTextLength()));
    }

    // The caret is moved before delegating, so the template is built from the adjusted position.
    return super.buildTemplateAndStart(refs, stringUsages, scope, containingFile);
  }

  @Override
  protected @Nullable PsiNamedElement getVariable() {
    MyRenamableFakePsiElement fakeField = ObjectUtils.tryCast(myElementToRename, MyRenamableFakePsiElement.class);
    // A fake field can become invalid while the text is edited. It is then rebuilt from the marked
    // range; if that fails, the superclass result is used.
    if (fakeField != null && !fakeField.isValid()) {
      PsiNamedElement restoredFakeField = restoreFakeField(myProject, myEditor, myRenameOffset);
      if (restoredFakeField != null) {
        // The restored element is stored so that later calls use it and do not restore it again.
        myElementToRename = restoredFakeField;
        return restoredFakeField;
      }
    }

    return super.getVariable();
  }

  private static @Nullable PsiNamedElement restoreFakeField(@NotNull Project project, @NotNull Editor editor, @NotNull RangeMarker range) {
    // A range marker becomes invalid when its text is removed, so there is nothing left to
    // resolve.
    if (!range.isValid()) {
      return null;
    }

    PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    if (psiFile == null) {
      return null;
    }

    int stratOffset = range.getStartOffset();
    int endOffset = range.getEndOffset();
    FieldReference reference = PsiTreeUtil.findElementOfClassAtRange(psiFile, stratOffset, endOffset, FieldReference.class);
    if (reference == null) {
      return null;
    }
    // Only a resolved fake element whose text range equals the marked range exactly is taken. For
    // example, a marker at 120..125 matches an element at 120..125 but not one at 118..125.
    MyRenamableFakePsiElement result = ContainerUtil.find(
      reference.multiResolveStrict(MyRenamableFakePsiElement.class),
      t -> TextRange.create(stratOffset, endOffset).equals(t.getTextRange())
    );
    // A match that is already invalid is treated as not found.
    return result != null && result.isValid() ? result : null;
  }

  @Override
  protected @NotNull TextRange getRangeToRename(@NotNull PsiElement element) {
    // The whole element text is narrowed to the part that holds the name.
    return PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, element.getTextLength()), element);
  }

  @Override
  protected @NotNull TextRange getRangeToRename(@NotNull PsiReference reference) {
    final PsiElement element = reference.getElement();
    return PhpRefactoringUtil.getVariableIdentifierRange(reference.getRangeInElement(), element);
  }


  @Override
  protected boolean acceptReference(PsiReference reference) {
    final PsiElement element = reference.getElement();
    final TextRange textRange = getRangeToRename(reference);
    final String text = textRange.substring(element.getText());
    // Only references whose editable text equals the current name take part. For example, a
    // reference whose identifier text differs from the field's name is left out of the template.
    return Comparing.strEqual(text, myElementToRename.getName());
  }

  @Override
  protected boolean isIdentifier(String newName, Language language) {
    // Real fields use the field-name rules; other elements, such as fake fields, must be PHP
    // identifiers that are not reserved keywords.
    if (myElementToRename instanceof Field) {
      return PhpNameUtil.isValidFieldName(newName);
    }
    return PhpLangUtil.isPhpIdentifier(newName) && !PhpLangUtil.isPhpReservedKeyword(newName);
  }

  @Override
  protected @NotNull VariableInplaceRenamer createInplaceRenamerToRestart(final PsiNamedElement variable, final Editor editor, final String initialName) {
    // A restarted renamer keeps the same substituted element and the original old name, so the
    // name before the first edit is not lost.
    return new PhpFieldInplaceRenamer(variable, getSubstituted(), editor, initialName, myOldName);
  }

  @Override
  protected PsiElement getSelectedInEditorElement(@Nullable PsiElement nameIdentifier,
                                                  @NotNull Collection<? extends PsiReference> refs,
                                                  @NotNull Collection<? extends Pair<PsiElement, TextRange>> stringUsages,
                                                  int offset) {
    final PsiElement element = PhpVariableInplaceRenamer.getSelectedInEditorElementInternal(nameIdentifier, refs, stringUsages, offset);
    // A null result is logged as an error with the identifier and renamer class, but it is still
    // returned to the caller.
    if (element == null) LOG.error(nameIdentifier + " by " + this.getClass().getName());
    return element;
  }

  @Override
  protected boolean checkRangeContainsOffset(int offset, TextRange textRange, PsiElement direction, int selectedIndex) {
    // The name identifier is passed so the shared check can treat the declaration's own range
    // separately from reference ranges.
    return PhpVariableInplaceRenamer.checkRangeContainsOffset(offset, textRange, direction, selectedIndex, getNameIdentifier());
  }
}
