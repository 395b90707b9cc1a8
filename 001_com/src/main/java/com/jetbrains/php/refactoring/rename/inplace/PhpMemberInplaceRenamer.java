/*
 * Runs in-place renaming of PHP members, checking each new name against a rule chosen by the kind
 * of element being renamed. It gathers references to the renamed element and, if the substituted
 * element is a different one, to it as well. When the name is invalid and the caret is not on a
 * reference to the element, it shows an error hint instead of the default handling. Caret
 * selection and range checks go to static helpers on PhpVariableInplaceRenamer. A restart builds a
 * new instance that carries the same substituted element and old name.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenamer;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenamer;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMemberInplaceRenamer extends MemberInplaceRenamer {
  public PhpMemberInplaceRenamer(@NotNull PsiNamedElement elementToRename, PsiElement substituted, Editor editor) {
    super(elementToRename, substituted, editor);
  }

  /**
   * Takes an initial and an old name; createInplaceRenamerToRestart uses it so a restarted session
   * keeps the original name.
   */
  public PhpMemberInplaceRenamer(@NotNull PsiNamedElement elementToRename, PsiElement substituted, Editor editor,
                                 String initialName, String oldName) {
    super(elementToRename, substituted, editor, initialName, oldName);
  }

  @Override
  protected boolean isIdentifier(String newName, Language language) {
    // Method is tested before Function, so a method gets the method-name rule even if it would
    // also match a later type check.
    if (myElementToRename instanceof Method) {
      return PhpNameUtil.isValidMethodName(newName);
    }
    if (myElementToRename instanceof Field) {
      return PhpNameUtil.isValidFieldName(newName);
    }
    if (myElementToRename instanceof Function) {
      return PhpNameUtil.isValidFunctionName(newName);
    }
    if (myElementToRename instanceof Constant) {
      return PhpNameUtil.isValidConstantName(newName);
    }
    // Enum cases take any PHP identifier, reserved keywords included; the final fallback, for
    // other kinds such as aliases or classes, also rejects reserved keywords.
    if (myElementToRename instanceof PhpEnumCase) {
      return PhpLangUtil.isPhpIdentifier(newName);
    }
    return PhpLangUtil.isPhpIdentifier(newName) && !PhpLangUtil.isPhpReservedKeyword(newName);
  }

  @Override
  protected Collection<PsiReference> collectRefs(SearchScope referencesSearchScope) {
    // Filters through the inherited acceptReference, so only references the base renamer would
    // accept are kept.
    var mainProcessor = new CommonProcessors.CollectProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        return acceptReference(reference);
      }
    };
    // The false argument is ReferencesSearch's ignoreAccessScope flag, so the element's access
    // scope still limits the search.
    ReferencesSearch.search(myElementToRename, referencesSearchScope, false).forEach(mainProcessor);

    var references = new ArrayList<>(mainProcessor.getResults());

    //also collect references to the substituted element
    PsiNamedElement variable = getVariable();
    // Extra references are collected only when a substituted element exists and is not the renamed
    // element itself; otherwise the main results are returned alone.
    if (variable != null) {
      PsiElement substituted = getSubstituted();
      if (substituted != null && substituted != variable) {
        var processor = new CommonProcessors.CollectProcessor<PsiReference>() {
          @Override
          protected boolean accept(PsiReference reference) {
            // Class references whose name PhpLangUtil.isClassNameSpecial flags are dropped, so
            // those names are not edited; every other substituted reference is kept.
            if (reference instanceof ClassReference) {
              return !PhpLangUtil.isClassNameSpecial(((ClassReference) reference).getName());
            }
            return true;
          }
        };
        ReferencesSearch.search(substituted, referencesSearchScope, false).forEach(processor);
        references.addAll(processor.getResults());
      }
    }
    return references;
  }

  @Override
  protected void performOnInvalidIdentifier(String newName, LinkedHashSet<String> nameSuggestions) {
    // With no variable nothing happens; otherwise the default invalid-name handling runs only when
    // the caret sits on a reference that resolves to the variable.
    final PsiNamedElement variable = getVariable();
    if (variable != null) {
      final PsiReference caret = PhpRefactoringUtil.getReferenceAtCaret(variable, myEditor);
      if (caret == null || !caret.isReferenceTo(variable)) {
        CommonRefactoringUtil.showErrorHint(myProject, myEditor, PhpBundle.message("validation.invalid.identifier.with.no.identifier"), "", null);
        return;
      }
      super.performOnInvalidIdentifier(newName, nameSuggestions);
    }
  }

  @NotNull
  @Override
  protected VariableInplaceRenamer createInplaceRenamerToRestart(PsiNamedElement variable, Editor editor, String initialName) {
    // Passes the current substituted element and myOldName, so the new session renames the same
    // target and still knows the name it started from.
    return new PhpMemberInplaceRenamer(variable, getSubstituted(), editor, initialName, myOldName);
  }

  @Override
  protected PsiElement getSelectedInEditorElement(@Nullable PsiElement nameIdentifier,
                                                  @NotNull Collection<? extends PsiReference> refs,
                                                  @NotNull Collection<? extends Pair<PsiElement, TextRange>> stringUsages,
                                                  int offset) {
    // A null result is logged as an error with the name identifier and this class's name, but null
    // is still returned to the caller.
    PsiElement element = PhpVariableInplaceRenamer.getSelectedInEditorElementInternal(nameIdentifier, refs, stringUsages, offset);
    if (element == null) {
      LOG.error(nameIdentifier + " by " + getClass().getName());
    }
    return element;
  }

  @Override
  protected boolean checkRangeContainsOffset(int offset, TextRange textRange, PsiElement element, int shiftOffset) {
    // Adds this renamer's name identifier to the shared range check, which the base signature does
    // not pass.
    return PhpVariableInplaceRenamer.checkRangeContainsOffset(offset, textRange, element, shiftOffset, getNameIdentifier());
  }
}
