/*
 * Supports renaming PHP class properties and class constants, but not PhpDoc-declared properties.
 * Conflict checks walk the containing class's own fields. Constants are compared only with
 * constants, and properties only with properties. A promoted constructor parameter also gets
 * parameter-name checks. Reference search adds two things to the inherited index results: the
 * field's own @var doc variable when its name matches, and named-argument usages for promoted
 * parameters. The option getters and setters share field-specific flags on the
 * PhpRefactoringSettings instance, so a value set here is what the getters return afterwards.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpFieldRenameProcessor extends PhpClassMemberRenameProcessor {
  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    // Validity is checked before the type tests. A PhpDocProperty is refused even if it also
    // passes the Field test.
    return element.isValid() && element instanceof Field && !(element instanceof PhpDocProperty);
  }

  @Override
  public void findExistingNameConflicts(@NotNull PsiElement element, @NotNull String newName, @NotNull MultiMap<PsiElement, String> conflicts) {
    final Field field = (Field)element;

    final PhpClass containingClass = field.getContainingClass();
    if (containingClass == null) {
      return;
    }

    // Only fields declared in this class are checked, so a same-named field inherited from a
    // parent produces no conflict here.
    for (final Field anotherField : containingClass.getOwnFields()) {
      final String anotherFieldName = anotherField.getName();

      // Skips the field being renamed, compared by identity, so keeping the current name is not
      // reported as a clash with itself.
      if (anotherField == field) {
        continue;
      }
      // A constant and a property may share a name, so a conflict needs both sides to be the same
      // kind. The early return means at most one field conflict is reported.
      if (field.isConstant() && anotherField.isConstant() && PhpLangUtil.equalsConstantNames(newName, anotherFieldName)) {
        conflicts.putValue(anotherField, PhpBundle.message("conflict.class.constant.with.same.name.already.exists"));
        return;
      }
      if (!field.isConstant() && !anotherField.isConstant() && PhpLangUtil.equalsFieldNames(newName, anotherFieldName)) {
        conflicts.putValue(anotherField, PhpBundle.message("conflict.field.with.same.name.already.exists"));
        return;
      }
    }

    // A promoted parameter is both a field and a constructor parameter, so it must not clash with
    // other parameter names either. This is reached only when no field conflict was found.
    if (element instanceof PhpPromotedFieldParameterImpl) {
      PhpParameterRenameProcessor.findExistingParameterNamesConflicts(element, newName, conflicts);
    }
  }

  /**
   * These flags are field-specific and live on the shared settings object, separate from the
   * method and function flags.
   */
  @Override
  public boolean isToSearchForTextOccurrences(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FIELD;
  }

  @Override
  public boolean isToSearchInComments(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FIELD;
  }

  @Override
  public void setToSearchForTextOccurrences(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FIELD = enabled;
  }

  @Override
  public void setToSearchInComments(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FIELD = enabled;
  }

  @Override
  protected boolean isSearchInGlobalScope() {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_GLOBAL_SCOPE_FOR_FIELD;
  }

  @Override
  protected void setSearchInGlobalScope(boolean globalScope) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_GLOBAL_SCOPE_FOR_FIELD = globalScope;
  }

  @SuppressWarnings("unchecked")
  @Override
  public @NotNull Collection<PsiReference> findReferences(@NotNull PsiElement element, @NotNull SearchScope searchScope, boolean searchInCommentsAndStrings) {
    Collection<PsiReference> referencesFromIndices = super.findReferences(element, searchScope, searchInCommentsAndStrings);
    if (element instanceof Field) {
      PhpDocComment docComment = ((Field)element).getDocComment();
      if (docComment != null) {
        // Takes the first PhpDocVariable child of the @var tag.
        PhpDocVariable docVariable = (PhpDocVariable)PhpPsiUtil.getChildByCondition(docComment.getVarTag(), PhpDocVariable.INSTANCEOF);
        // The doc variable joins the results only when it names this field. For example, `@var int
        // $count` above `$count` is included, but `@var int $other` is not.
        if (docVariable != null && PhpLangUtil.equalsVariableNames(docVariable.getNameCS(), ((Field)element).getNameCS())) {
          // With no index hits, a one-element list holding just the doc variable is returned at
          // once.
          if (referencesFromIndices.isEmpty()) {
            return new SmartList<>(docVariable);
          }
          else {
            referencesFromIndices = ContainerUtil.union(referencesFromIndices, Set.of(docVariable));
          }
        }
      }
    }
    if (element instanceof PhpPromotedFieldParameterImpl) {
      // A promoted parameter is also referenced by named arguments, such as `x: 1` in a
      // constructor call, which the index lookup does not return here.
      return ContainerUtil.union(referencesFromIndices, PhpParameterRenameProcessor.findReferencesFromNamedArguments(element));
    }
    return referencesFromIndices;
  }
}
