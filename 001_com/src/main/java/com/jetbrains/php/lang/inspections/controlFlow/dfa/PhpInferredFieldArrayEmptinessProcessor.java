/*
 * Infers whether a field reached through a holder variable, such as $obj->items, is always an
 * empty array. Writes to the matching field whose value is an empty array literal are recorded in
 * the shared alwaysEmpty ref, and any other write sets ambiguous and halts. Changes made through
 * the holder itself, by reassignment, by-reference use, or side-effecting calls, are detected by a
 * PhpFieldArrayEmptinessDfaBasedAnalyzerProcessor built for the same field: whenever it returns
 * false the result becomes ambiguous. Reaching the entry point is always ambiguous, since the
 * field's value when the function is entered is unknown to this analysis.
 */
package com.jetbrains.php.lang.inspections.controlFlow.dfa;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import org.jetbrains.annotations.Nullable;

public class PhpInferredFieldArrayEmptinessProcessor extends PhpInferredArrayEmptinessProcessorBase<PhpAccessFieldByVariableInstruction> {
  private final FieldReference myElement;
  private final Variable myVariableClassReference;
  private final PhpFieldArrayEmptinessDfaBasedAnalyzerProcessor myDelegateProcessor;

  public PhpInferredFieldArrayEmptinessProcessor(Ref<PhpInstruction> alwaysEmpty,
                                                 Ref<Boolean> ambiguous,
                                                 PhpAccessFieldByVariableInstruction original,
                                                 FieldReference element,
                                                 Variable variableClassReference) {
    super(alwaysEmpty, ambiguous, original);
    myElement = element;
    myVariableClassReference = variableClassReference;
    // The delegate is used only for its modification checks; its return value is read here, its
    // emptiness state is not.
    myDelegateProcessor = new PhpFieldArrayEmptinessDfaBasedAnalyzerProcessor(element.getName(),
                                                                              variableClassReference,
                                                                              element);
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
    FieldReference fieldReference = instruction.getFieldReference();
    if (sameElement(fieldReference) &&
        PhpFieldArrayEmptinessDfaBasedAnalyzerProcessor.isModifyingInstruction(instruction)) {
      // For $obj->items = [] this yields the empty array literal; when the field is not the direct
      // target of an assignment the value is null and the result becomes ambiguous.
      PsiElement value = getAssignedValue(fieldReference);
      if (value instanceof ArrayCreationExpression && ArrayCreationExpressionImpl.children((ArrayCreationExpression)value).isEmpty()) {
        myAlwaysEmpty.set(instruction);
      }
      else {
        myAmbiguous.set(true);
        haltTraversal();
      }
      return false;
    }
    return super.processAccessFieldByVariableInstruction(instruction);
  }

  @Override
  protected boolean sameElement(PsiElement anchor) {
    return anchor instanceof FieldReference &&
           PhpFieldArrayEmptinessDfaBasedAnalyzerProcessor.sameFieldReference(myVariableClassReference,
                                                                              myElement.getName(),
                                                                              (FieldReference)anchor);
  }

  private static PsiElement getAssignedValue(@Nullable FieldReference reference) {
    PsiElement parent = reference != null ? reference.getParent() : null;
    // The identity check makes sure the field is the assignment target: in $x = $obj->items the
    // parent is an assignment, but its variable is $x, so null is returned.
    return parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == reference
           ? ((AssignmentExpression)parent).getValue()
           : null;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // A false result from the delegate means the holder may have changed; otherwise true is
    // returned without consulting the inherited handling.
    if (!myDelegateProcessor.processAccessVariableInstruction(instruction)) {
      myAmbiguous.set(true);
      haltTraversal();
      return false;
    }
    return true;
  }

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    // Same rule for calls: a side-effecting method called on the holder makes the field's
    // emptiness unknowable.
    if (!myDelegateProcessor.processPhpCallInstruction(instruction)) {
      myAmbiguous.set(true);
      haltTraversal();
      return false;
    }
    return true;
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    myAmbiguous.set(true);
    haltTraversal();
    return super.processEntryPointInstruction(instruction);
  }
}
