/*
 * Specialises the shared immediately-rewritten check to fields. The base class is given
 * FieldReference as the element type, field-access instructions as the instruction type, the
 * reference's class reference as the dependency and the warning text. Method calls are
 * additionally treated as possibly invalidating that dependency.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import java.util.Collection;
import java.util.function.Function;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpFieldImmediatelyRewrittenInspection
  extends PhpElementImmediatelyRewrittenInspectionBase<FieldReference, PhpAccessFieldByVariableInstruction> {
  @Override
  protected Class<FieldReference> getElementClass() {
    return FieldReference.class;
  }

  @Override
  protected Class<PhpAccessFieldByVariableInstruction> getInstructionClass() {
    return PhpAccessFieldByVariableInstruction.class;
  }

  @Override
  protected PsiElement getValue(FieldReference element) {
    // The qualifier object, $a in $a->b, is the value whose change would invalidate the rewrite
    // check.
    return element.getClassReference();
  }

  @Override
  protected @Nls @NotNull String getMessage() {
    return PhpBundle.message("inspection.message.field.immediately.rewritten.before.accessing");
  }

  @Override
  protected boolean instructionMayInvalidateDependency(Collection<? extends Function<PhpInstruction, Boolean>> checkers,
                                                       PhpInstruction instruction) {
    // A call through a method reference could change the object's fields, so it invalidates the
    // dependency. Any other instruction falls back to the base checkers.
    return (instruction instanceof PhpCallInstruction && ((PhpCallInstruction)instruction).getFunctionReference() instanceof MethodReference) ||
           super.instructionMayInvalidateDependency(checkers, instruction);
  }
}
