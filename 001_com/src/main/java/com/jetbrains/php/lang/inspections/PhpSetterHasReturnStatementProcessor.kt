/*
 * Control-flow processor that sets the shared Ref to true when it meets a return instruction, and
 * returns false so the walk stops there.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.openapi.util.Ref
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction

class PhpSetterHasReturnStatementProcessor(private val hasReturn: Ref<Boolean>) : PhpInstructionProcessor() {
  override fun processReturnInstruction(instruction: PhpReturnInstruction): Boolean {
    hasReturn.set(true)
    return false
  }
}
