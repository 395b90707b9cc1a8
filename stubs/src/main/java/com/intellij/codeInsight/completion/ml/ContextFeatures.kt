// Stand-in for the platform's ContextFeatures: the context features computed for a lookup, as the element feature
// providers are handed them.
package com.intellij.codeInsight.completion.ml

interface ContextFeatures
