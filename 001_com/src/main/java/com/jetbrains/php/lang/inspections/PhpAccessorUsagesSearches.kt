package com.jetbrains.php.lang.inspections

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.lang.psi.elements.Method
import kotlinx.coroutines.CoroutineScope

/** The getter's calls in the project, which the fix replaces with reads of the field. */
class PhpGetterUsagesSearch(
  private val getter: Method, private val project: Project) : suspend (CoroutineScope) -> List<PsiReference> {
  override suspend fun invoke(scope: CoroutineScope): List<PsiReference> = usages(getter, project)
}

/** The setter's calls in the project, which the fix replaces with writes of the field. */
class PhpSetterUsagesSearch(
  private val setter: Method, private val project: Project) : suspend (CoroutineScope) -> List<PsiReference> {
  override suspend fun invoke(scope: CoroutineScope): List<PsiReference> = usages(setter, project)
}

/**
 * Searches the project scope only, so calls from libraries outside the project are neither found
 * nor replaced. findAll collects every reference before this returns.
 */
private fun usages(method: Method, project: Project): List<PsiReference> =
  ReferencesSearch.search(method, GlobalSearchScope.projectScope(project)).findAll().toList()
