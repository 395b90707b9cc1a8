/*
 * Decides whether PHP members can be renamed in place in the editor and builds the renamer that
 * does it. isAvailable first checks the editor setting, then accepts or refuses by element kind.
 * For named functions and non-anonymous classes, it also compares the element's name with the text
 * of the reference under the caret, using getReferenceText. createMemberRenamer then picks the
 * rename target: a constructor reached through its class is swapped for the class itself.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenameHandler;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenamer;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMemberInplaceRenameHandler extends MemberInplaceRenameHandler {
  @Override
  protected boolean isAvailable(@Nullable PsiElement element, @NotNull Editor editor, @NotNull PsiFile file) {
    // With the editor's in-place rename setting off, no element kind is offered, whatever its
    // type.
    if (!editor.getSettings().isVariableInplaceRenameEnabled()) return false;
    // Class constants (fields flagged as constant) and global constants are accepted at once, with
    // no caret or reference check.
    if ((element instanceof Field && ((Field) element).isConstant()) || element instanceof Constant) {
      return true;
    }
    if (element instanceof PhpEnumCase) {
      return true;
    }
    // With the caret inside a constructor's own name, in-place rename is refused; with the caret
    // elsewhere, control goes on to the later checks.
    if (element instanceof Method && ((Method)element).getMethodType(true) == Method.MethodType.CONSTRUCTOR) {
      final int offset = editor.getCaretModel().getOffset();
      final PsiElement identifier = ((Method)element).getNameIdentifier();
      if (identifier != null && identifier.getTextRange().containsOffset(offset)) return false;
    }
    if (element instanceof PhpTraitUseRuleImpl.TraitUseRuleRenameableFakePsiElement) {
      //prohibit only in-place rename
      return false;
    }
    // For a named function, a callback reference at the caret permits rename only if its canonical
    // text equals the function name under PHP function-name comparison; with any other reference,
    // or none, rename is allowed.
    if (element instanceof Function && !((Function)element).isClosure()) {
      PsiReference reference = PhpRefactoringUtil.getReferenceAtCaret(element, editor);
      if (reference instanceof PhpCallbackReferenceBase) {
        return PhpLangUtil.equalsFunctionNames(((PhpNamedElement)element).getName(), reference.getCanonicalText());
      }
      return true;
    }
    // A null text (no reference, or a kind getReferenceText does not handle) permits rename;
    // otherwise the text must match the class name, so class Foo with reference text "Foo" gives
    // true and "Bar" gives false.
    if (element instanceof PhpClass && !((PhpClass) element).isAnonymous()) {
      PsiReference reference = PhpRefactoringUtil.getReferenceAtCaret(element, editor);
      String text = getReferenceText(reference);
      return text == null || PhpLangUtil.equalsClassNames(((PhpNamedElement) element).getName(), text);
    }
    // A use statement qualifies only when it declares an alias; one without an alias falls through
    // to false.
    if (element instanceof PhpUse && ((PhpUse) element).getAliasName() != null) {
      return true;
    }
    return false;
  }

  /**
   * Maps callback, class and variable references to the text isAvailable compares; null or any
   * other reference kind yields null.
   */
  @Nullable
  private static String getReferenceText(@Nullable PsiReference reference) {
    if (reference instanceof PhpCallbackReferenceBase) {
      return reference.getCanonicalText();
    }
    if (reference instanceof ClassReference) {
      return ((ClassReference) reference).getName();
    }
    if (reference instanceof Variable) {
      return ((Variable) reference).getName();
    }
    return null;
  }

  @NotNull
  @Override
  protected MemberInplaceRenamer createMemberRenamer(@NotNull PsiElement element,
                                                     @NotNull PsiNameIdentifierOwner elementToRename,
                                                     @NotNull Editor editor) {
    // When isConstructor holds, element is a PhpClass, so the cast holds and the class is renamed
    // rather than the constructor at the caret.
    return new PhpMemberInplaceRenamer(isConstructor(element, elementToRename) ? (PsiNamedElement) element : elementToRename, element, editor);
  }

  /**
   * True only when the substituted element is a class and the element at the caret is its
   * constructor method.
   */
  private static boolean isConstructor(@NotNull PsiElement substituted, PsiNameIdentifierOwner elementAtCaret) {
    if (substituted instanceof PhpClass) {
      return elementAtCaret instanceof Method && ((Method) elementAtCaret).getMethodType(true) == Method.MethodType.CONSTRUCTOR;
    }
    return false;
  }
}
