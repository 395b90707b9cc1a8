/*
 * Collects every reference to the given getter across the project's full scope into a list; the
 * true flag ignores the getter's access scope.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.lang.psi.elements.Method

fun getterUsages(getter: Method, project: Project): List<PsiReference> {
  val searchParameters = ReferencesSearch.SearchParameters(getter, GlobalSearchScope.allScope(project), true)
  return ReferencesSearch.search(searchParameters).asIterable().toList()
}
