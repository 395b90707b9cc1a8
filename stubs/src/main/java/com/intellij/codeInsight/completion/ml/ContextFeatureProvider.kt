// Stand-in for the platform's ContextFeatureProvider (registered as completion.ml.contextFeatures for a language): the
// features of the place completed, computed once for a lookup.
package com.intellij.codeInsight.completion.ml

import com.intellij.codeInsight.lookup.Lookup

interface ContextFeatureProvider {
  fun getName(): String

  fun calculateFeatures(lookup: Lookup): Map<String, MLFeatureValue>
}
