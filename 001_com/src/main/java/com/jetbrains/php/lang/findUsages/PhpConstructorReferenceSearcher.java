/*
 * Schedules word searches so that usages of a PHP class, its `__construct`, and names written
 * inside strings are found. For a class, except in alias searches, or for `__construct`,
 * searchClassAndChildren searches the class name and, outside rename, `self`, `parent`, `static`
 * and `this`. It then recurses into direct subclasses that declare no constructor of their own.
 * Other methods and callback elements get a case-insensitive search of their name in string
 * literals. getEffectiveSearchScope narrows global scopes to PHP files and is also used by
 * PhpAliasReferenceSearcher.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpCallbackElement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.refactoring.rename.PhpRenameSearchParameters;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpConstructorReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  /**
   * true makes QueryExecutorBase run the query inside a read action.
   */
  public PhpConstructorReferenceSearcher() {
    //noinspection ConstantConditions
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull Processor<? super PsiReference> consumer) {
    PsiElement refElement = queryParameters.getElementToSearch();

    if (refElement instanceof PhpClass) {
      // Alias searches are handled separately, so class-name and callback searches are skipped for
      // them.
      if (!(queryParameters instanceof PhpCodeInsightUtil.PhpAliasSearchParameters)) {
        PhpClass clazz = (PhpClass)refElement;

        searchClassAndChildren(queryParameters, refElement, clazz, new HashSet<>());
        // A class also gets a string-literal search of its name in addition to the code search.
        searchForCallbacks(queryParameters, clazz);
      }
    }
    else if (refElement instanceof Method) {
      Method method = (Method)refElement;
      // Only a method named `__construct`, in any letter case, takes this path; the search starts
      // from its class because `new Foo()` names the class, not the method.
      if ("__construct".equalsIgnoreCase(method.getName())) {
        PhpClass containingClass = method.getContainingClass();
        if (containingClass == null) {
          return ;
        }

        // A fresh visited set per query bounds the subclass recursion to this search.
        searchClassAndChildren(queryParameters, refElement, containingClass, new HashSet<PhpClass>());
      } else {
        searchForCallbacks(queryParameters, method);
      }
    }
    else if (refElement instanceof PhpCallbackElement) {
      searchForCallbacks(queryParameters, (PhpCallbackElement) refElement);
    }
  }

  /**
   * Context 4 is UsageSearchContext.IN_STRINGS: the name is searched case-insensitively inside
   * string literals. A null or empty name schedules nothing.
   */
  private static void searchForCallbacks(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull PhpNamedElement refElement) {
    String text = refElement.getName();
    if (StringUtil.isNotEmpty(text)) {
      SearchScope searchScope = getEffectiveSearchScope(queryParameters);
      queryParameters.getOptimizer().searchWord(text, searchScope, (short)4, false, refElement);
    }
  }

  /**
   * visited is shared across the recursion so that each subclass is expanded at most once, even if
   * the index reports it through more than one path.
   */
  private static void searchClassAndChildren(ReferencesSearch.SearchParameters queryParameters, PsiElement refElement, PhpClass containingClass, Set<PhpClass> visited) {
    String textToSearch = containingClass.getName();
    // A blank name, such as an anonymous class, ends the search here, including the subclass walk.
    if (StringUtil.isEmptyOrSpaces(textToSearch)) {
      return;
    }

    SearchScope searchScope = getEffectiveSearchScope(queryParameters);
    queryParameters.getOptimizer().searchWord(textToSearch, searchScope, (short)1, false, refElement);

    // Rename must not rewrite keywords, so `self`, `parent`, `static` and `this` are searched only
    // for plain usage searches.
    if (!(queryParameters instanceof PhpRenameSearchParameters)) {
      queryParameters.getOptimizer().searchWord("self", searchScope, (short)1, false, refElement);
      queryParameters.getOptimizer().searchWord("parent", searchScope, (short)1, false, refElement);
      queryParameters.getOptimizer().searchWord("static", searchScope, (short)1, false, refElement);
      queryParameters.getOptimizer().searchWord("this", searchScope, (short)1, false, refElement);
    }

    Collection<PhpClass> directSubclasses = PhpIndex.getInstance(containingClass.getProject()).getDirectSubclasses(containingClass.getFQN());
    for (PhpClass directSubclass : directSubclasses) {
      if (visited.contains(directSubclass)) {
        continue;
      }
      visited.add(directSubclass);
      // Recursion stops at a subclass that declares its own constructor. Example: A declares
      // `__construct`, B extends A without one, C extends B with its own; A and B are searched, C
      // is not.
      if (directSubclass.getOwnConstructor() == null) {
        searchClassAndChildren(queryParameters, refElement, directSubclass, visited);
      }
    }
  }

  /**
   * Global scopes are limited to PHP files; local scopes are returned unchanged.
   */
  static SearchScope getEffectiveSearchScope(ReferencesSearch.SearchParameters queryParameters) {
    SearchScope searchScope = queryParameters.getEffectiveSearchScope();
    if (searchScope instanceof GlobalSearchScope) {
      searchScope = GlobalSearchScope.getScopeRestrictedByFileTypes((GlobalSearchScope)searchScope, new FileType[]{PhpFileType.INSTANCE});
    }
    return searchScope;
  }
}
