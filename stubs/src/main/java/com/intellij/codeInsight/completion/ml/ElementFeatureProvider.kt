// Stand-in for the platform's ElementFeatureProvider (registered as completion.ml.elementFeatures for a language): the
// features of one variant of a lookup.
package com.intellij.codeInsight.completion.ml

import com.intellij.codeInsight.completion.CompletionLocation
import com.intellij.codeInsight.lookup.LookupElement

interface ElementFeatureProvider {
  fun getName(): String

  fun calculateFeatures(element: LookupElement, location: CompletionLocation, contextFeatures: ContextFeatures): MutableMap<String, MLFeatureValue>
}
