/*
 * Renames `use` imports that carry an alias and detects the conflicts the new alias would cause.
 * The comment and text-occurrence search options are read from and written to fields of
 * PhpRefactoringSettings. A choice made in one rename therefore becomes the default for the next.
 * Conflicts come from two sources within the import's scope. One is other imports of the same
 * keyword whose name matches case-insensitively. The other is top-level definitions in the file of
 * the same kind as the use list: constants, functions or classes.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public final class PhpUseWithAliasRenameProcessor extends PhpRenamePsiElementProcessor {

  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    // Uses without an alias are not handled by this processor.
    return element instanceof PhpUse && ((PhpUse)element).getAliasName() != null;
  }


  @Override
  public boolean isToSearchForTextOccurrences(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_USE_WITH_ALIAS;
  }

  @Override
  public boolean isToSearchInComments(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_USE_WITH_ALIAS;
  }

  @Override
  public void setToSearchForTextOccurrences(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_USE_WITH_ALIAS = enabled;
  }

  @Override
  public void setToSearchInComments(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_USE_WITH_ALIAS = enabled;
  }

  @Override
  public void findExistingNameConflicts(@NotNull PsiElement usedClass, @NotNull String newAliasName,
                                        @NotNull MultiMap<PsiElement, String> conflicts) {

    // Without a scope for the use operator, no conflict checks run at all, including the
    // declaration checks below.
    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(usedClass);
    if (scope == null) return;

    // Imports clash only when their keyword from getKeyword matches. An alias of one import kind
    // does not conflict with a same-named import of another kind.
    importsWithSameName(newAliasName, scope, getKeyword((PhpUse)usedClass))
      .forEach(declaration -> conflicts.putValue(declaration, PhpBundle.message("conflict.use.with.same.name.already.exists")));

    // A use with no use list skips the declaration check but keeps any import conflicts already
    // recorded.
    final PhpUseList list = PhpUseImpl.getUseList(usedClass);
    if (list == null) return;

    final String message = getMessage(list);
    getConflictDeclarations(list, scope, newAliasName).forEach(def -> conflicts.putValue(def, message));
  }

  public static @NotNull Stream<PhpUse> importsWithSameName(@NotNull String name, @NotNull PhpPsiElement scope, @NotNull String keyword) {
    // All imports collected in the scope are flattened into single declarations. Names are
    // compared ignoring case, so the new alias "Foo" matches an import named "foo".
    return PhpCodeInsightUtil.collectImports(scope).stream()
      .flatMap(list -> Arrays.stream(list.getDeclarations()))
      .filter(declaration -> StringUtil.equalsIgnoreCase(declaration.getName(), name))
      .filter(declaration -> StringUtil.equals(getKeyword(declaration), keyword));
  }

  private static @NotNull String getKeyword(@NotNull PhpUse use) {
    return PhpGroupUseElement.getKeyword(use, PhpUseImpl.getUseList(use));
  }

  public static @NotNull Collection<PhpNamedElement> getConflictDeclarations(@NotNull PhpUseList list,
                                                                             @NotNull PhpPsiElement scope,
                                                                             @NotNull String name) {
    // Only definitions that match both the name and the kind are collected.
    final List<PhpNamedElement> result = new SmartList<>();
    final boolean isOfConst = list.isOfConst();
    final boolean isOfFunction = list.isOfFunction();

    // Only top-level definitions of the use list's own file are examined. The file is cast to
    // PhpFile.
    final PhpFile file = (PhpFile)list.getContainingFile();
    for (final PhpNamedElement def : file.getTopLevelDefs().values()) {
      // The true flag makes the ancestor check strict, so a definition must lie inside the scope,
      // not be the scope itself. Names match case-insensitively.
      if (StringUtil.equalsIgnoreCase(def.getName(), name) && PsiTreeUtil.isAncestor(scope, def, true)) {
        // The use list's kind picks which definitions clash. A const list matches constants, a
        // function list matches functions, and any other list matches classes.
        if (isOfConst && def instanceof Constant) {
          result.add(def);
        }
        else if (isOfFunction && def instanceof Function) {
          result.add(def);
        }
        else if (!isOfFunction && !isOfConst && def instanceof PhpClass) {
          result.add(def);
        }
      }
    }

    return result;
  }

  /**
   * The message follows the same kind order as getConflictDeclarations, checking const first, then
   * function, then class.
   */
  private static @NotNull String getMessage(@NotNull PhpUseList list) {
    if (list.isOfConst()) {
      return PhpBundle.message("conflict.constant.with.same.name.already.exists");
    }
    else if (list.isOfFunction()) {
      return PhpBundle.message("conflict.function.with.same.name.already.exists");
    }
    else {
      return PhpBundle.message("conflict.class.with.same.name.already.exists");
    }
  }

  @Override
  public @NotNull Collection<PsiReference> findReferences(@NotNull PsiElement element,
                                                          @NotNull SearchScope searchScope,
                                                          boolean searchInCommentsAndStrings) {
    // References are searched for the use element itself. The searchInCommentsAndStrings flag is
    // not used here.
    return ReferencesSearch.search(element, searchScope).findAll();
  }
}
