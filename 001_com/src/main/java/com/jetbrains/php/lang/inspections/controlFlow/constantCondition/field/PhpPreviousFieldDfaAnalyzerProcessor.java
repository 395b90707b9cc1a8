/*
 * Finds the earlier data-flow state of a field read through a local variable, keyed as
 * variable-dot-field, by processing control-flow instructions against the anchor field reference.
 * Instructions that may change the field make the state unknown or unset and stop processing: a
 * yield, a method call on the receiver, or a write or ReadOrReadRefAccess of the receiver
 * variable. A modifying access to the same field does the same, while an assignment to it records
 * the assigned value's state instead. createFromVariableName rebuilds a processor from a stored
 * key by finding the matching reference in a condition, and getState merges the flow state with
 * one built from the field's declared type.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPreviousFieldDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {

  public PhpPreviousFieldDfaAnalyzerProcessor(@NotNull Project project,
                                              String argumentName,
                                              @NotNull FieldReference reference,
                                              boolean stopOnNegations,
                                              TextRange outerTextRange,
                                              PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                              boolean global) {
    super(project, reference.getName(), argumentName, stopOnNegations, outerTextRange, reference, currentState, global);
    // Adds the dependency checkers of the field reference itself, so the state is tied to what
    // that reference depends on.
    PhpStateArgumentInfo fieldReferenceInfo = PhpStateArgumentInfo.tryCreateInfo(reference, global);
    if (fieldReferenceInfo != null) {
      myStateDependenciesCheckers = ContainerUtil.union(myStateDependenciesCheckers, fieldReferenceInfo.doGetStateDependenciesCheckers(true));
    }
    // A field with an empty name also depends on its name node, so that node's checkers are added
    // too; these use the global flag, while the field's own checkers always get true.
    if (StringUtil.isEmpty(reference.getName())) {
      PhpStateArgumentInfo info = getNameNodeArgumentInfo(reference, global);
      if (info != null) {
        myStateDependenciesCheckers = ContainerUtil.union(myStateDependenciesCheckers, info.doGetStateDependenciesCheckers(global));
      }
    }
  }

  /**
   * Returns null if the reference has no name node or no info can be built for that node.
   */
  public static @Nullable PhpStateArgumentInfo getNameNodeArgumentInfo(@NotNull FieldReference reference, boolean global) {
    PsiElement variableNameNode = PhpStateArgumentInfo.getVariableNameNode(reference);
    return variableNameNode != null ? PhpStateArgumentInfo.tryCreateInfo(variableNameNode, global) : null;
  }

  /**
   * A null name is accepted here and simply fails to match when an anchor is set.
   */
  @Override
  protected boolean sameVariableName(@Nullable CharSequence name) {
    return myAnchor == null || name != null && name.equals(PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)myAnchor));
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    PhpAccessInstruction.Access access = instruction.getAccess();
    PhpExpression classReference = myAnchor != null ? ((FieldReference)myAnchor).getClassReference() : null;
    // Only the anchor's receiver counts here: for anchor obj->prop, a modifying access or
    // ReadOrReadRefAccess of obj means the field may now differ. The field key therefore gets an
    // unset or unknown state, and processing stops.
    if ((classReference instanceof Variable && PhpLangUtil.equalsVariableNames(classReference.getName(), instruction.getVariableName())) &&
        (PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, myGlobal) ||
         access instanceof PhpAccessInstruction.ReadOrReadRefAccess)) {
      registerUnsetOrUnknownState(instruction, PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)myAnchor));
      return false;
    }
    return super.processAccessVariableInstruction(instruction);
  }

  /**
   * Every yield resets the field's state to unknown and stops processing, whatever the anchor is.
   */
  @Override
  public boolean processYieldInstruction(PhpYieldInstruction instruction) {
    registerUnknownState(instruction);
    return false;
  }

  /**
   * A method call on the same receiver variable, for example obj->reset() for anchor obj->prop,
   * may change the field, so the state becomes unknown; calls on other receivers go to the parent.
   */
  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    FunctionReference reference = instruction.getFunctionReference();
    Variable myClassReference = myAnchor != null ? ObjectUtils.tryCast(((FieldReference)myAnchor).getClassReference(), Variable.class) : null;
    if (reference instanceof MethodReference) {
      PhpExpression classReference = ((MethodReference)reference).getClassReference();
      if (myClassReference != null && classReference instanceof Variable &&
          PhpLangUtil.equalsVariableNames(classReference.getName(), myClassReference.getName())) {
        registerUnknownState(instruction);
        return false;
      }
    }
    return super.processPhpCallInstruction(instruction);
  }

  /**
   * Builds the unknown state under the anchor's composite key, tied to the instruction that caused
   * it.
   */
  private void registerUnknownState(PhpInstruction instruction) {
    setState(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)myAnchor), PhpDfaBasedTypeState.UNKNOWN, instruction));
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
    PhpAccessInstruction.Access access = instruction.getAccess();
    if (sameElement(instruction.getAnchor())) {
      // An assignment to the same field gives the state of the assigned value and ends processing.
      if (registerStateFromAssignedValue(instruction)) {
        return false;
      }
      // A modifying access from which no value state was taken makes the state unset or unknown
      // instead.
      if (PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, myGlobal)) {
        registerUnsetOrUnknownState(instruction, PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)myAnchor));
        return false;
      }
    }
    return super.processAccessFieldByVariableInstruction(instruction);
  }

  /**
   * With no anchor, any field reference matches; otherwise only references equivalent to the
   * anchor do.
   */
  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    return element instanceof FieldReference && (myAnchor == null || PhpPsiUtil.areElementsEquivalent(element, myAnchor));
  }

  /**
   * A nested processor for an inner range keeps the same anchor, argument name, current state and
   * flags, changing only the outer range.
   */
  @Override
  protected PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    return new PhpPreviousFieldDfaAnalyzerProcessor(myProject, myArgumentName, (FieldReference)myAnchor, myStopOnNegations, outerRange,
                                                    myCurrentState, myGlobal);
  }

  /**
   * The reverse-binary-expression flag is always false for this analyzer.
   */
  @Override
  protected @NotNull PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    return new PhpDfaBasedFieldAnalyzerProcessor.PhpFieldDfaBaseStateConditionDFAnalyzer((FieldReference)myAnchor, myGlobal, stopOnNegations, false);
  }
  
  /**
   * Visited elements are named with the same composite key as the anchor, so they compare
   * correctly in sameVariableName.
   */
  @Override
  protected CharSequence computeVariableName(PsiElement variable) {
    return PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)variable);
  }

  /**
   * Returns null when the key has no dot after a non-empty variable part, or when no matching
   * field reference is found under condition.
   */
  public static PhpPreviousFieldDfaAnalyzerProcessor createFromVariableName(@NotNull Project project,
                                                                            String stateVariableName,
                                                                            PsiElement condition,
                                                                            boolean stopOnNegations,
                                                                            TextRange outerTextRange,
                                                                            PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                            boolean global) {
    // Splits at the first dot, so "obj.prop" gives variable obj and field prop, while ".prop" has
    // pos 0 and is rejected.
    int pos = stateVariableName.indexOf('.');
    if (pos > 0) {
      String variableName = stateVariableName.substring(0, pos);
      String fieldName = stateVariableName.substring(pos + 1);
      // The first match wins. A reference matches if its receiver is a variable with the same name
      // and either its name text equals the field part or both its name and the field part are
      // empty.
      FieldReference fieldReference = ContainerUtil.find(PhpPsiUtil.findChildrenNonStrict(condition, FieldReference.class), element ->
        element.getClassReference() instanceof Variable && 
        PhpLangUtil.equalsVariableNames(element.getClassReference().getName(), variableName) &&
        (fieldName.equals(PhpDfaBasedFieldAnalyzerProcessor.computeFieldNameNodeText(element)) || 
         StringUtil.isEmpty(element.getName()) && StringUtil.isEmpty(fieldName)));
      return fieldReference != null ? new PhpPreviousFieldDfaAnalyzerProcessor(project, stateVariableName, fieldReference, stopOnNegations, outerTextRange, currentState, global) : null;
    }
    return null;
  }

  /**
   * Uses the same first-dot test as createFromVariableName, so true only means the key can be
   * split; a matching reference may still be missing.
   */
  public static boolean applicable(String stateVariableName) {
    return stateVariableName.indexOf('.') > 0;
  }

  /**
   * The state from the field's declared type is combined with the flow-derived state, with the
   * label marking where the combination came from.
   */
  @Override
  public @Nullable PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getState() {
    return composeStates(getStateFromResolvedFieldTypes(), super.getState(), "COMBINED WITH FIELD DECLARED TYPE");
  }

  /**
   * Applies only in global mode with an anchor; it yields null otherwise, or when no composite
   * state can be built from the type.
   */
  private @Nullable PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> getStateFromResolvedFieldTypes() {
    if (myGlobal && myAnchor != null) {
      Collection<FieldImpl> fields = ((FieldReference)myAnchor).multiResolveStrict(FieldImpl.class);
      // Joins the declared types of all strictly resolved fields into one type, starting from an
      // empty PhpType.
      PhpType type = fields.stream().map(f -> f.getDeclaredType().global(myProject)).reduce(new PhpType(), PhpType::add);

      PhpDfaBasedTypeState state = PhpDfaBaseStateConditionDFAnalyzer.createCompositeTypeFromReferenceResolvedType((FieldReference)myAnchor, type);
      if (state != null) {
        PhpAccessFieldByVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction((FieldReference)myAnchor,
                                                                                                  PhpAccessFieldByVariableInstruction.class);
        // Uses the declared-type state only where the anchor is read or read by reference, and
        // stores it under myArgumentName rather than the composite key.
        if (instruction != null && (instruction.getAccess().isRead() || instruction.getAccess().isReadRef())) {
          return new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(myArgumentName, state, instruction);
        }
      }
    }
    return null;
  }
}
