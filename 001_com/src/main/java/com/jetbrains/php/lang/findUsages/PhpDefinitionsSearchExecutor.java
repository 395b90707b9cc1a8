/*
 * Answers implementation searches for PHP elements: a class yields every subclass known to
 * PhpIndex, and a method yields each overriding member found by PhpClassHierarchyUtils. Both
 * lookups run inside a read action. Other element types add no results and return true.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.DefinitionsScopedSearch;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;

final class PhpDefinitionsSearchExecutor implements QueryExecutor<PsiElement, DefinitionsScopedSearch.SearchParameters> {
  @Override
  public boolean execute(@NotNull DefinitionsScopedSearch.SearchParameters queryParameters, @NotNull Processor<? super PsiElement> consumer) {
    PsiElement sourceElement = queryParameters.getElement();
    if (sourceElement instanceof PhpNamedElement) {
      if (sourceElement instanceof PhpClass) {
        // Index and PSI access need a read action.
        return ReadAction.compute(() -> {
          final PhpClass clazz = (PhpClass)sourceElement;
          final String name = clazz.getFQN();
          // ContainerUtil.process stops at the first subclass the consumer rejects and returns
          // false in that case.
          return ContainerUtil.process(PhpIndex.getInstance(sourceElement.getProject()).getAllSubclasses(name), consumer);
        });
      }
      else if (sourceElement instanceof Method) {
        // The callback gets the overriding method with its subclass and base class; only the
        // method is passed on, and the result of this branch is not returned.
        ReadAction.compute(() -> PhpClassHierarchyUtils.processOverridingMembers((PhpClassMember)sourceElement,
                                                                                (method, subClass, baseClass) -> consumer.process(method)));
      }
    }

    return true;
  }
}
