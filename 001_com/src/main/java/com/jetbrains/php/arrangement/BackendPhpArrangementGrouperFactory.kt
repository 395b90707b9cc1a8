/*
 * Project service that maps an arrangement grouping rule to the PHP grouper for its grouping type,
 * passing the rule's order type to the overridden and dependent method groupers.
 */
package com.jetbrains.php.arrangement

import com.intellij.openapi.components.Service
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens.Grouping

@Service(Service.Level.PROJECT)
class BackendPhpArrangementGrouperFactory : PhpArrangementGrouperFactory {

  override fun getPhpArrangementGrouper(rule: ArrangementGroupingRule): PhpArrangementGrouper? {
    val groupingType = rule.groupingType
    // Any other grouping type yields null.
    return when (groupingType) {
      Grouping.GETTERS_AND_SETTERS -> PhpGettersAndSettersGrouper()
      Grouping.OVERRIDDEN_METHODS -> PhpOverriddenMethodGrouper(rule.orderType)
      Grouping.DEPENDENT_METHODS -> PhpMethodDependenciesGrouper(rule.orderType)
      else -> null
    }
  }
}
