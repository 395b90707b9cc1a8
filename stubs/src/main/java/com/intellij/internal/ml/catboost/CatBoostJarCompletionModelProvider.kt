// Stand-in for the platform's CatBoostJarCompletionModelProvider: a language's completion ranking model, read from the
// plug-in's resources of the directories named. No model resources ship here and no ranking runs on this host: the
// provider only tells its name, language and defaults.
package com.intellij.internal.ml.catboost

import com.intellij.internal.ml.completion.DecoratingItemsPolicy
import com.intellij.lang.Language

abstract class CatBoostJarCompletionModelProvider(val displayName: String, val resourceDirectory: String, val modelDirectory: String) {
  open fun isEnabledByDefault(): Boolean = false

  abstract fun isLanguageSupported(language: Language): Boolean

  open fun getDecoratingPolicy(): DecoratingItemsPolicy = DecoratingItemsPolicy.Composite(emptyArray())
}
