/*
 * Finds the places where a PHP class is named as a type: in parameters, catch clauses, function
 * signatures and PHPDoc tags. It runs one reference search over the given scope, or over the
 * project scope by default. An anonymous processor filters each reference by the element around it
 * and adds each match to a local list as a UsageInfo. It never stops the search early, so every
 * reference in scope is checked before the array is returned.
 */
package com.jetbrains.php.refactoring.extract.extractInterface;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpExtractInterfaceUsageSearcher {
  private final Project myProject;
  private final PhpClass myClass;

  public PhpExtractInterfaceUsageSearcher(@NotNull Project project, @NotNull PhpClass aClass) {
    myProject = project;
    myClass = aClass;
  }

  public UsageInfo[] findUsages() {
    final GlobalSearchScope scope = GlobalSearchScope.projectScope(myProject);
    return findUsages(scope);
  }

  public UsageInfo[] findUsages(final @NotNull SearchScope searchScope) {
    final ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(myClass, searchScope, false);
    final List<UsageInfo> usageInfos = new ArrayList<>();
    final CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<>() {
      // Always returns false, so the FindProcessor never records a find and the search goes on to
      // every reference. Results come only from the side effect on usageInfos.
      @Override
      protected boolean accept(PsiReference ref) {
        // A doc type counts only when it sits directly inside a doc tag such as @param or @return.
        if (ref instanceof PhpDocType) {
          final PsiElement parent = ((PhpDocType)ref).getParent();
          if (parent instanceof PhpDocTag) {
            usageInfos.add(new UsageInfo(ref));
          }
        }
        else if (ref instanceof ClassReference) {
          final PsiElement parent = ((ClassReference)ref).getParent();
          // Checks both the parent and the grandparent, so a class reference wrapped in one extra
          // element between it and the parameter, catch or function still counts.
          if (isReferenceToReplace(parent) || isReferenceToReplace(parent.getParent())) {
            usageInfos.add(new UsageInfo(ref));
          }
        }
        return false;
      }

      // A Function parent means the reference is in the function's signature, which covers its
      // return type.
      private static boolean isReferenceToReplace(@NotNull final PsiElement parent) {
        return parent instanceof Parameter ||
               parent instanceof Catch ||
               parent instanceof PhpDocType ||
               isFunctionReturnType(parent);
      }
    };
    ReferencesSearch
      .search(searchParameters)
      .forEach(finder);
    // Gives an empty array when no reference matched.
    return usageInfos.toArray(UsageInfo.EMPTY_ARRAY);
  }

  private static boolean isFunctionReturnType(@NotNull final PsiElement parent) {
    return parent instanceof Function;
  }
}
