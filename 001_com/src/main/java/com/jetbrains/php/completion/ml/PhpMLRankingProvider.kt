/*
 * Supplies the PHP completion-ranking model, loaded by the CatBoost base class from the
 * "php_features" and "php_model" resources. It is on by default and applies to the PHP language
 * only.
 */
package com.jetbrains.php.completion.ml

import com.intellij.internal.ml.catboost.CatBoostJarCompletionModelProvider
import com.intellij.internal.ml.completion.DecoratingItemsPolicy
import com.intellij.lang.Language
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.PhpLanguage

class PhpMLRankingProvider : CatBoostJarCompletionModelProvider(PhpBundle.message("php"), "php_features", "php_model") {
  override fun isEnabledByDefault(): Boolean {
    return true
  }

  override fun isLanguageSupported(language: Language): Boolean {
    return language == PhpLanguage.INSTANCE
  }

  override fun getDecoratingPolicy(): DecoratingItemsPolicy {
    // An absolute threshold of 4.0 and a relative threshold of 2.5 are joined into one composite
    // policy for choosing which items get decorated.
    val policys = arrayOf(DecoratingItemsPolicy.ByAbsoluteThreshold(4.0),
                          DecoratingItemsPolicy.ByRelativeThreshold(2.5))
    return DecoratingItemsPolicy.Composite(policys)
  }
}
