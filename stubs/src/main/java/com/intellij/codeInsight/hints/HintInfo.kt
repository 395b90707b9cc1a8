// Stand-in for the platform's HintInfo: what a parameter hints provider says about the call at an element, here the
// called method's fully qualified name and parameter names, which the exclusion patterns are matched on.
package com.intellij.codeInsight.hints

sealed class HintInfo {
  class MethodInfo(val fullyQualifiedName: String, val paramNames: List<String>) : HintInfo()
}
