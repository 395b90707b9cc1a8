/*
 * Hierarchy callback that records in the shared Ref whether a visited field declares a set-access
 * modifier, such as protected(set).
 */
package com.jetbrains.php.lang.inspections

import com.intellij.openapi.util.Ref
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpClassMember

internal class ChildFieldContainsSetModifierProcessor<T : PhpClassMember?>(
  private val childFieldContainsSetModifier: Ref<Boolean>) : PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<Field?> {
  override fun process(superField: Field?, superClass: PhpClass, baseClass: PhpClass): Boolean {
    if (superField!!.modifier.setAccess != null) {
      childFieldContainsSetModifier.set(true)
      // Returning false ends the walk, so the Ref is set at most once and later fields are not
      // visited.
      return false
    }
    return true
  }
}
