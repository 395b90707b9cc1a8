/*
 * Infers whether a local variable is always an empty array by examining the control-flow
 * instructions that write it. Each write of a variable with the same name whose value is an empty
 * array literal is stored in the shared alwaysEmpty ref; any other modification sets the shared
 * ambiguous flag and halts the traversal. Reaching the entry point while the variable resolves to
 * a parameter also makes the result ambiguous, because the value then comes from a caller. Results
 * leave only through the two refs handed in by the caller.
 */
package com.jetbrains.php.lang.inspections.controlFlow.dfa;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

public class PhpInferredArrayEmptinessProcessor extends PhpInferredArrayEmptinessProcessorBase<PhpAccessVariableInstruction> {
  PhpInferredArrayEmptinessProcessor(Ref<PhpInstruction> alwaysEmpty,
                                     Ref<Boolean> ambiguous,
                                     PhpAccessVariableInstruction original) {
    super(alwaysEmpty, ambiguous, original);
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    PhpPsiElement anchor = instruction.getAnchor();
    // Matches by variable name only, so every access to a same-named variable in this flow counts.
    if (sameElement(anchor)) {
      PhpAccessInstruction.Access access = instruction.getAccess();
      if (isModifyingAccess(anchor, access)) {
        // The assigned value is read from the implementation class, so the instruction is expected
        // to be a PhpAccessVariableInstructionImpl.
        PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
        // $a = [] and $a = array() qualify; $a = [1], $a = $b, or a modifying access with no
        // assigned value make the result ambiguous.
        if (value instanceof ArrayCreationExpression && ArrayCreationExpressionImpl.children((ArrayCreationExpression)value).isEmpty()) {
          myAlwaysEmpty.set(instruction);
        }
        else {
          myAmbiguous.set(true);
          haltTraversal();
        }
        return false;
      }
    }
    return super.processAccessVariableInstruction(instruction);
  }

  // Passing the variable to an unresolved call is treated as a possible modification
  public static boolean isModifyingAccess(PhpPsiElement anchor, PhpAccessInstruction.Access access) {
    // A read inside a call that resolves to nothing, as in foo($a) with foo undefined, is counted
    // as a modification because the call might take $a by reference.
    return access.isWrite() ||
           access.isWriteRef() ||
           access.isReadRef() ||
           (access instanceof PhpAccessInstruction.ReadOrReadRefAccess && isUnresolvedCall(anchor));
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    Variable originalAnchor = (Variable)myOriginal.getAnchor();
    // If any resolve target of the original variable is a Parameter, its value at entry is
    // supplied by a caller and cannot be inferred.
    if (ContainerUtil.exists(originalAnchor.multiResolve(false), (ResolveResult result) -> result.getElement() instanceof Parameter)) {
      myAmbiguous.set(true);
      haltTraversal();
    }
    return super.processEntryPointInstruction(instruction);
  }

  @Override
  protected boolean sameElement(PsiElement anchor) {
    return anchor instanceof Variable &&
           PhpLangUtil.equalsVariableNames(((Variable)anchor).getName(), myOriginal.getVariableName());
  }

  private static boolean isUnresolvedCall(PhpPsiElement anchor) {
    FunctionReference call = PhpPsiUtil.getParentOfClass(anchor, FunctionReference.class);
    // Only calls with zero resolve results count; a resolved call, or a variable not inside any
    // call, gives false.
    return call != null && call.multiResolve(false).length == 0;
  }
}
