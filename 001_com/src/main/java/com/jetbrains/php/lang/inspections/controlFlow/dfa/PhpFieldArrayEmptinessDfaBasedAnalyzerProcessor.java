/*
 * Tracks whether one field, reached through a named holder variable such as $obj->items, is known
 * to be an empty array at each point of the control flow, reusing the array-emptiness analysis of
 * the base class. A field counts as the same one only when both the field name and the holder
 * variable's name match. Anything that might change the field resets the state to unknown and
 * records the instruction that caused it: a write to the field, a modifying access to the holder,
 * passing the holder to a call that can have side effects, or a side-effecting method called on
 * the holder. In each of those cases the override returns false rather than deferring to the base
 * class. The static helpers sameFieldReference and isModifyingInstruction are also used by
 * PhpInferredFieldArrayEmptinessProcessor.
 */
package com.jetbrains.php.lang.inspections.controlFlow.dfa;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldArrayEmptinessDfaBasedAnalyzerProcessor
  extends PhpArrayEmptinessDfaBasedAnalyzerProcessorBase<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessDfaBasedAnalyzerProcessorBase.PhpArrayEmptinessState>> {

  /**
   * Holder variable of the tracked field, compared only by name, so $a->items and $b->items are
   * treated as different fields even when both variables hold the same object.
   */
  private final Variable myClassReference;

  public PhpFieldArrayEmptinessDfaBasedAnalyzerProcessor(@Nullable CharSequence name,
                                                         @NotNull Variable classReference,
                                                         @Nullable FieldReference anchor) {
    super(name, anchor);
    myClassReference = classReference;
  }

  @NotNull
  @Override
  public PhpConditionDFAnalyzer<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessDfaBasedAnalyzerProcessorBase.PhpArrayEmptinessState>>
  createAnalyzer() {
    // Base analyzer whose element match is narrowed to field references on the same holder; the
    // outer this qualifier makes it read the processor's field name rather than any same-named
    // member visible inside the analyzer.
    return new PhpArrayEmptinessConditionDfaAnalyzer(myVariableName) {
      @Override
      protected boolean sameElement(PsiElement element) {
        return element instanceof FieldReference &&
               sameFieldReference(myClassReference, PhpFieldArrayEmptinessDfaBasedAnalyzerProcessor.this.myVariableName,
                                  (FieldReference)element);
      }
    };
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
    // With field name "items" and holder $obj, an instruction for $obj->items = $x passes both
    // checks, while a plain read of $obj->items goes on to the base handling.
    if (sameFieldReference(myClassReference, myVariableName, instruction.getFieldReference()) &&
        isModifyingInstruction(instruction)) {
      setUnknownInstruction(instruction);
      return false;
    }
    return super.processAccessFieldByVariableInstruction(instruction);
  }

  private void setUnknownInstruction(PhpInstruction instruction) {
    // The unknown state keeps the instruction that produced it, so the point where emptiness was
    // lost stays available.
    setState(new PhpVariableDfaStateWithInstruction<>(myVariableName, getUnknown(), instruction));
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    PhpAccessInstruction.Access access = instruction.getAccess();
    // Covers reassigning or by-reference use of the holder itself, such as $obj = new Foo(), as
    // well as a plain read of $obj that sits inside a call able to change it.
    if (PhpLangUtil.equalsVariableNames(myClassReference.getName(), instruction.getVariableName()) &&
        (PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, true) ||
         mayModifyViaCall(instruction, access))) {
      setUnknownInstruction(instruction);
      return false;
    }
    return super.processAccessVariableInstruction(instruction);
  }

  // The object is passed to a call that may change its fields
  private static boolean mayModifyViaCall(PhpAccessVariableInstruction instruction, PhpAccessInstruction.Access access) {
    // Only read-or-read-reference accesses qualify; the call checked is the nearest enclosing
    // FunctionReference of the variable, so for foo(bar($obj)) it is bar(...).
    return access instanceof PhpAccessInstruction.ReadOrReadRefAccess &&
           PhpSideEffectDetector.canContainSideEffect(PhpPsiUtil.getParentOfClass(instruction.getAnchor(), FunctionReference.class));
  }

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    FunctionReference reference = instruction.getFunctionReference();
    // Only method calls whose receiver is a plain variable with the holder's name count:
    // $obj->clear() resets the state, while $other->clear() or a call on $obj->inner falls through
    // to the base class.
    if (reference instanceof MethodReference) {
      PhpExpression classReference = ((MethodReference)reference).getClassReference();
      if (classReference instanceof Variable &&
          PhpLangUtil.equalsVariableNames(myClassReference.getName(), classReference.getName()) &&
          PhpSideEffectDetector.canContainSideEffect(reference)) {
        setUnknownInstruction(instruction);
        return false;
      }
    }
    return super.processPhpCallInstruction(instruction);
  }

  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    // Same test as the analyzer's sameElement, applied when this processor itself matches
    // elements.
    return element instanceof FieldReference && sameFieldReference(myClassReference, myVariableName, (FieldReference)element);
  }

  /**
   * Needs equal field names and a receiver that is a Variable with the holder's name; a null
   * element gives false, and so does a chained receiver as in $a->b->items, whose receiver is a
   * field reference and not a variable.
   */
  public static boolean sameFieldReference(Variable originalClassReference,
                                           @Nullable CharSequence originalFieldName,
                                           @Nullable FieldReference element) {
    if (element == null) return false;
    if (PhpLangUtil.equalsFieldNames(element.getName(), originalFieldName)) {
      PhpExpression classReference = element.getClassReference();
      return classReference instanceof Variable &&
             PhpLangUtil.equalsVariableNames(originalClassReference.getName(), classReference.getName());
    }
    return false;
  }

  /**
   * True when the access kind is modifying, or when the field reference itself reports write
   * access, as for the left side of $obj->items = [].
   */
  public static boolean isModifyingInstruction(PhpAccessFieldByVariableInstruction instruction) {
    PhpAccessInstruction.Access access = instruction.getAccess();
    if (PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, true)) {
      return true;
    }

    FieldReference reference = instruction.getFieldReference();
    return reference != null && reference.isWriteAccess();
  }
}
