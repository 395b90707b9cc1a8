/*
 * Holds the shared test that decides whether an array_find-style call has a callback the loop
 * quick fixes can handle. The public extension checks the argument count and the second argument,
 * and relies on the two private helpers for the string case and the closure's shape.
 */
@file:JvmName("PhpArrayFindCanBeConvertedToLoopInspectionKt")

package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.resolve.types.PhpType

fun FunctionReference.isValidArrayCheckFunctionClosure(): Boolean {
  val arguments = getParameters()
  // Exactly two arguments, the array and the callback, are required, so a call with one or three
  // arguments is rejected.
  if (arguments.size != 2) return false
  val secondArgument = arguments[1]
  val closure = PhpPsiUtil.getChildByCondition(secondArgument, Function.INSTANCEOF) as Function?
  if (!canBeCalledAsLambda(secondArgument) && (closure == null || !(secondArgument as? PhpTypedElement)?.type.let {
      it == PhpType.CLOSURE && closure.isProperlyDefinedClosure()
    })) {
    return false
  }
  return true
}

private fun Function.isProperlyDefinedClosure(): Boolean {
  // The function needs at most two parameters and exactly one return statement anywhere under it.
  // So function($v, $k) { return $v > 0; } passes, but one with an if/else pair of returns does
  // not.
  return parameters.size <= 2 && PsiTreeUtil.findChildrenOfType(this, PhpReturn::class.java).size == 1
}

private fun canBeCalledAsLambda(callable: PsiElement): Boolean {
  return callable is StringLiteralExpression
}

/** The check of isValidArrayCheckFunctionClosure for a call given as an argument, as the array_all and array_any inspections call it. */
@JvmName("isValidArrayCheckFunctionClosureOf")
fun isValidArrayCheckFunctionClosure(call: FunctionReference): Boolean = call.isValidArrayCheckFunctionClosure()
