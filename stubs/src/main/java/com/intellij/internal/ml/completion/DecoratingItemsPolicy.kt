// Stand-in for the platform's DecoratingItemsPolicy: which lookup items a ranking model's scores mark, by an absolute or a
// relative score threshold or several of these together (kept here: no model runs on this host).
package com.intellij.internal.ml.completion

interface DecoratingItemsPolicy {
  class ByAbsoluteThreshold(val threshold: Double) : DecoratingItemsPolicy

  class ByRelativeThreshold(val threshold: Double) : DecoratingItemsPolicy

  class Composite(val policies: Array<DecoratingItemsPolicy>) : DecoratingItemsPolicy
}
