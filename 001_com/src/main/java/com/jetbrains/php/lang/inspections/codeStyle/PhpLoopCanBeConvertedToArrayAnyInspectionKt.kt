/*
 * Predicates used by the array_any visitor. isReturnTrue and isReturnFalse accept only a PhpReturn
 * whose argument PhpLangUtil treats as true or false, and they give false for null or any other
 * statement. The visitor first tries the true/false pair. It falls back to
 * doesReturnHaveKeyOrValue to decide whether the returned expression can be lifted out of the
 * loop.
 */
@file:JvmName("PhpLoopCanBeConvertedToArrayAnyInspectionKt")

package com.jetbrains.php.lang.inspections.codeStyle

import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement

// Walks back from the return instruction up to the nearest statement and reports whether the foreach key or value is read there.
internal fun doesReturnHaveKeyOrValue(foreach: ForeachStatement, returnStatement: PhpReturn): Boolean {
  val keyName = foreach.key?.name
  val valueName = foreach.value?.name
  // When no scope holder, no control flow or no return instruction is found, the result is false.
  val controlFlow = PhpPsiUtil.getScopeHolder(foreach)?.controlFlow ?: return false
  val returnInstruction = controlFlow.getInstruction(returnStatement.argument, PhpReturnInstruction::class.java) ?: return false
  var areValueAndKeyUsedOutsideIf = false
  PhpControlFlowUtil.processPredecessors(returnInstruction, false, object : PhpInstructionProcessor() {
    override fun processAccessVariableInstruction(instruction: PhpAccessVariableInstruction): Boolean {
      if (instruction.variableName == keyName || instruction.variableName == valueName) {
        areValueAndKeyUsedOutsideIf = true
        // Returning false ends the backward walk at the first read of the key or the value.
        return false
      }
      return true
    }
    // Returning false here stops the walk at the statement boundary, so only reads inside the
    // return's own statement are seen.
    override fun processStatementInstruction(instruction: PhpStatementInstruction) = false
  })
  return areValueAndKeyUsedOutsideIf
}

fun isReturnTrue(statement: Statement?): Boolean = (statement as? PhpReturn)?.let { PhpLangUtil.isTrue(it.argument) } ?: false

fun isReturnFalse(statement: Statement?): Boolean = (statement as? PhpReturn)?.let { PhpLangUtil.isFalse(it.argument) } ?: false
