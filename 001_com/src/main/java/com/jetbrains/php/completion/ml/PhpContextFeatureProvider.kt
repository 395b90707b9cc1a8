/*
 * Reports one categorical "scope" feature for completion ranking by walking up from the lookup's
 * PSI element to the nearest class or scope holder and mapping that ancestor to a PhpElementScope
 * value. Methods are split further into static and instance, and any ancestor that fits no check
 * becomes OTHER.
 */
package com.jetbrains.php.completion.ml

import com.intellij.codeInsight.completion.ml.ContextFeatureProvider
import com.intellij.codeInsight.completion.ml.MLFeatureValue
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpNamespace

class PhpContextFeatureProvider : ContextFeatureProvider {
  /**
   * Halts the upward parent search at the first class or scope holder, so findElementScope only
   * ever classifies what this condition accepts.
   */
  private val PHP_SCOPE_CONDITION = Condition { e: PsiElement -> e is PhpClass || e is PhpScopeHolder }

  override fun getName(): String {
    return "php_position"
  }

  override fun calculateFeatures(lookup: Lookup): Map<String, MLFeatureValue> {
    // If the lookup has no PSI element, no features are reported at all, rather than a default
    // scope.
    val element = lookup.psiElement ?: return emptyMap()
    return hashMapOf("scope" to MLFeatureValue.categorical(findElementScope(element)))
  }

  private fun findElementScope(element: PsiElement): PhpElementScope {
    val scope = PhpPsiUtil.getParentByCondition<PsiElement>(element, PHP_SCOPE_CONDITION)
    if (scope is PhpExpressionCodeFragment) {
      return PhpElementScope.CODE_FRAGMENT
    }
    if (scope is PhpNamespace) {
      return PhpElementScope.NAMESPACE
    }
    if (scope is PhpClass) {
      return PhpElementScope.CLASS
    }
    // Method is checked before Function, so methods are classified as static or instance instead
    // of falling through to FUNCTION.
    if (scope is Method) {
      return findMethodScope(scope)
    }
    if (scope is Function) {
      return PhpElementScope.FUNCTION
    }
    if (scope is PsiFile) {
      return PhpElementScope.FILE
    }
    // Reached when no matching ancestor exists or it is a scope holder of some other kind.
    return PhpElementScope.OTHER
  }

  private fun findMethodScope(scope: Method): PhpElementScope = if (scope.isStatic) PhpElementScope.STATIC_METHOD else PhpElementScope.METHOD
}
