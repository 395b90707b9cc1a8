/*
 * Shared base for the emptiness-inference processors: it holds the two result refs and the
 * instruction the inference starts from, and marks the result ambiguous on writes into elements of
 * the tracked value and on any include. Subclasses decide through sameElement which anchors refer
 * to the tracked value.
 */
package com.jetbrains.php.lang.inspections.controlFlow.dfa;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;

public abstract class PhpInferredArrayEmptinessProcessorBase<T extends PhpInstruction> extends PhpInstructionProcessor {
  /**
   * Both refs are supplied and read by the caller, so several processors or traversals can report
   * into the same result.
   */
  protected final Ref<PhpInstruction> myAlwaysEmpty;
  protected final Ref<Boolean> myAmbiguous;
  protected final T myOriginal;

  public PhpInferredArrayEmptinessProcessorBase(Ref<PhpInstruction> alwaysEmpty, Ref<Boolean> ambiguous, T original) {
    myAlwaysEmpty = alwaysEmpty;
    myAmbiguous = ambiguous;
    myOriginal = original;
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    PhpAccessInstruction.Access access = instruction.getAccess();
    if (access.isWrite() || access.isWriteRef() || access.isReadRef()) {
      // Unwrap nested array accesses down to the accessed base expression
      PsiElement anchor = instruction.getAnchor();
      // $a['x'][0] = 1 unwraps step by step to $a, so writing any nested element of the tracked
      // array makes its emptiness ambiguous.
      while (anchor instanceof ArrayAccessExpression) {
        anchor = ((ArrayAccessExpression)anchor).getValue();
      }
      if (sameElement(anchor)) {
        myAmbiguous.set(true);
        haltTraversal();
        return false;
      }
    }
    return super.processArrayAccessInstruction(instruction);
  }

  protected abstract boolean sameElement(PsiElement anchor);

  @Override
  public boolean processIncludeInstruction(PhpIncludeInstruction instruction) {
    // An included file can change any value, so no inference survives it.
    myAmbiguous.set(true);
    haltTraversal();
    return false;
  }
}
