/*
 * Helpers for the hooked-property inspections: one checks whether a field reference is the base of
 * an array write, and others look up a field's first get or set hook by scanning its hook list.
 */
package com.jetbrains.php.lang.inspections

import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression
import com.jetbrains.php.lang.psi.elements.AssignmentExpression
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpressionImpl

/**
 * Climbs to the nearest ArrayAccessExpression, stopping at an AssignmentExpression, and unwraps
 * one pair of parentheses. The array base must be this very field reference. For $o->p[0] = 1 the
 * base is $o->p, so the answer comes from whether that array access instruction is a write.
 */
fun isArrayWriteAccess(fieldReference: FieldReference): Boolean {
  val parent = PhpPsiUtil.getParentByCondition(fieldReference, ArrayAccessExpression.INSTANCEOF, AssignmentExpression.INSTANCEOF) as ArrayAccessExpression? ?: return false
  var value: PhpPsiElement? = parent.value
  if (parent.value is ParenthesizedExpressionImpl) {
    value = (parent.value as ParenthesizedExpressionImpl).extract()
  }
  if (value != fieldReference) {
    return false
  }

  val instruction = PhpControlFlowUtil.getInstruction(parent, PhpArrayAccessInstruction::class.java) ?: return false
  return instruction.access.isWrite
}

/**
 * Only the first GET hook is returned, so later duplicates are ignored; null means the field has
 * no get hook.
 */
fun Field.getGetHook(): PhpPropertyHook? {
  return propertyHooksList.firstOrNull { it.hookType == PhpPropertyHook.PhpPropertyHookType.GET }
}

fun Field.getSetHook(): PhpPropertyHook? {
  return propertyHooksList.firstOrNull { it.hookType == PhpPropertyHook.PhpPropertyHookType.SET }
}

/** The first GET hook, for the callers that read it as a property. */
val Field.getHook: PhpPropertyHook?
  @JvmName("getGetHookProperty") get() = getGetHook()

/** The first SET hook, for the callers that read it as a property. */
val Field.setHook: PhpPropertyHook?
  @JvmName("getSetHookProperty") get() = getSetHook()
