/*
 * Computes machine-learning ranking features for PHP completion items: every item gets a
 * categorical element type and a special class name, and items backed by a PHP named element may
 * also get float features from extension usage statistics. The type is resolved first because the
 * special-name check depends on it.
 */
package com.jetbrains.php.completion

import com.intellij.codeInsight.completion.CompletionLocation
import com.intellij.codeInsight.completion.ml.ContextFeatures
import com.intellij.codeInsight.completion.ml.ElementFeatureProvider
import com.intellij.codeInsight.completion.ml.MLFeatureValue
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler
import com.jetbrains.php.config.PhpExtensionsManager
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.psi.elements.PhpNamedElement

class PhpElementFeatureProvider : ElementFeatureProvider {
  override fun getName() = "php_element"

  override fun calculateFeatures(element: LookupElement,
                                 location: CompletionLocation,
                                 contextFeatures: ContextFeatures): MutableMap<String, MLFeatureValue> {
    // The type is derived from the unwrapped element, while the special-name check below uses this
    // outer element's lookup string.
    val type = getLookupElementType(element)
    val lookupString = element.lookupString
    val result = hashMapOf(
      "element_type" to MLFeatureValue.categorical(type),
      "special_class_name" to MLFeatureValue.categorical(findSpecialClassName(lookupString, type))
    )
    val psiElement = element.psiElement
    if (psiElement is PhpNamedElement) {
      val statistics = PhpExtensionsManager.getStatisticsManagerInstance().getUsageStatistics(psiElement)
      if (statistics != null) {
        // Negative counts are skipped, so the feature is left out rather than recorded as
        // negative; a count of zero is still recorded.
        if (statistics.invocations >= 0) {
          result["invocation_ext_stats"] = MLFeatureValue.float(statistics.invocations)
        }
        if (statistics.composerUsages >= 0) {
          result["composer_ext_stats"] = MLFeatureValue.float(statistics.composerUsages)
        }
      }
    }
    return result
  }

  /**
   * The order of checks matters: a PhpLookupElement reports its own type even if its string is a
   * reserved keyword, keywords win over namespace builders, and anything else is OTHER.
   */
  private fun getLookupElementType(element: LookupElement): PhpLookupElementType {
    val unwrapped = PhpCompletionSorting.unwrapLookupElement(element)
    if (unwrapped is PhpLookupElement) {
      return unwrapped.lookupElementType
    }
    val lookupString = unwrapped.lookupString
    if (PhpLangUtil.isPhpReservedKeyword(lookupString)) {
      return PhpLookupElementType.KEYWORD
    }
    if (unwrapped is LookupElementBuilder && unwrapped.insertHandler is PhpNamespaceInsertHandler) {
      return PhpLookupElementType.NAMESPACE
    }
    return PhpLookupElementType.OTHER
  }

  /**
   * Only CLASS and VARIABLE types can yield a special name; for example, "self" typed as CLASS
   * gives SELF, but the same string typed as KEYWORD gives UNDEFINED.
   */
  private fun findSpecialClassName(lookupString: String, type: PhpLookupElementType): PhpSpecialClassName {
    if (type == PhpLookupElementType.CLASS) {
      return when (lookupString) {
        "parent" -> PhpSpecialClassName.PARENT
        "static" -> PhpSpecialClassName.STATIC
        "self" -> PhpSpecialClassName.SELF
        else -> PhpSpecialClassName.UNDEFINED
      }
    }
    if (type == PhpLookupElementType.VARIABLE) {
      // Both "$this" and bare "this" map to THIS, so a variable item matches with or without its
      // dollar sign.
      return when (lookupString) {
        "\$this" -> PhpSpecialClassName.THIS
        "this" -> PhpSpecialClassName.THIS
        else -> PhpSpecialClassName.UNDEFINED
      }
    }
    return PhpSpecialClassName.UNDEFINED
  }
}
