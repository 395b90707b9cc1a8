/*
 * Walks earlier control-flow instructions to find what is known about one array element before a
 * condition reads it, using the element naming of PhpDfaBasedArrayAnalyzerProcessor. Writes are
 * handled at three levels: assigning the whole base variable, writing through a nested array
 * access, and passing the base variable to certain calls. Each of these either registers a state
 * from the written value or marks the element unset or unknown. Array literal assignments are
 * searched key by key, so $a = ['x' => 1] can supply a state for $a['x']. The element name
 * myArrayName, set once in the constructor, is what all these checks compare against.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function.PhpPreviousFunctionDfaAnalyzerProcessor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPreviousArrayDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {
  /**
   * Null when there is no anchor or the anchor cannot be named; with an anchor present,
   * sameVariableName then rejects every name.
   */
  @Nullable private final String myArrayName;

  public PhpPreviousArrayDfaAnalyzerProcessor(@NotNull Project project,
                                              String argumentName,
                                              @NotNull ArrayAccessExpression reference,
                                              boolean stopOnNegations,
                                              TextRange outerTextRange,
                                              PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                              boolean global) {
    super(project, reference.getName(), argumentName, stopOnNegations, outerTextRange, reference, currentState, global);
    ArrayIndex index = reference.getIndex();
    // Facts about an element depend on its index as well as its array, so the index value's own
    // dependency checkers join those set up by the superclass.
    if (index != null) {
      myStateDependenciesCheckers =
        ContainerUtil.union(myStateDependenciesCheckers,
                            PhpStateArgumentInfo.PhpArrayStateArgumentInfo.getIndexDependencies(index.getValue(), global));
    }
    myArrayName = myAnchor != null ? PhpDfaBasedArrayAnalyzerProcessor.computeArrayName((ArrayAccessExpression)myAnchor) : null;
  }

  @NotNull
  @Override
  protected Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(PhpDfaBasedTypeState currentState) {
    Collection<Function<PhpInstruction, Boolean>> result = super.getStateDependenciesCheckers(currentState);
    // Adds the index argument's checkers on each call, so instructions touching an index such as
    // $i in $a[$i] also count as dependencies.
    if (myAnchor instanceof ArrayAccessExpression) {
      ArrayIndex index = ((ArrayAccessExpression)myAnchor).getIndex();
      PhpPsiElement indexValue = index != null ? index.getValue() : null;
      PhpStateArgumentInfo arrayIndexInfo = PhpStateArgumentInfo.tryCreateInfo(indexValue, false);
      if (arrayIndexInfo != null) {
        return ContainerUtil.union(result, arrayIndexInfo.getStateDependenciesCheckers(false));
      }
    }
    return result;
  }

  @Override
  protected boolean sameVariableName(CharSequence name) {
    return myAnchor == null || (name != null && name.equals(myArrayName));
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    if (!super.processAccessVariableInstruction(instruction)) {
      return false;
    }
    PhpAccessInstruction.Access access = instruction.getAccess();
    String varName = getValueVariableName();
    // Matches writes to the base variable itself, e.g. $a = ... while tracking $a['x']['y'], since
    // replacing the whole array replaces the element too.
    if (varName != null && PhpLangUtil.equalsVariableNames(varName, instruction.getVariableName()) &&
        PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, myGlobal)) {
      PsiElement writeValue = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
      // An array literal value is scanned for a key that names the tracked element; a matching key
      // registers its value and processing returns false here.
      if (writeValue != null &&
          PhpPreviousFunctionDfaAnalyzerProcessor.doRegisterStateFromArrayKeyInInit(writeValue,
                                                                                    hashElement -> tryRegisterArrayKeyAssignment(
                                                                                      instruction, hashElement, instruction.getAnchor()))) {
        return false;
      }
      // Any other write, or a literal without the key, records the element as unset or unknown.
      registerUnsetOrUnknownState(instruction, myArrayName);
      return false;
    }
    return true;
  }

  @Nullable
  private String getValueVariableName() {
    PsiElement value = myAnchor;
    // Strips every access level, so $a['x']['y'] resolves to $a; a base that is not a plain
    // variable, such as a property access, gives null.
    while (value instanceof ArrayAccessExpression) {
      value = ((ArrayAccessExpression)value).getValue();
    }
    return value instanceof Variable ? ((Variable)value).getName() : null;
  }

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    String name = getValueVariableName();
    // When isUnresolvedFunctionWithVariableParameter holds for the base variable, the element is
    // set unknown before the superclass handles the call as usual.
    if (myAnchor != null && name != null && isUnresolvedFunctionWithVariableParameter(name, instruction)) {
      setUnknownState(instruction, myArrayName);
    }
    return super.processPhpCallInstruction(instruction);
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    // Only modifying accesses are examined here, with the global flag passed as false regardless
    // of myGlobal; reads go straight to the superclass.
    if (PhpConditionAlreadyCheckedInspection.isModifyingAccess(instruction.getAccess(), false)) {
      // Descends from the written access through its array values, so a write to $a['x']['y']
      // reaches $a['x'] on the second step.
      for (PsiElement value = instruction.getAnchor(); value instanceof ArrayAccessExpression;) {
        final PhpPsiElement valueValue = ((ArrayAccessExpression)value).getValue();
        // Without an anchor, names are built from the level being examined instead of the tracked
        // element.
        ArrayAccessExpression anchorToCreateName = myAnchor != null ? (ArrayAccessExpression)myAnchor : (ArrayAccessExpression)value;
        if (sameElement(value)) {
          AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(value, AssignmentExpression.class);
          // The assigned value can supply a state only when this access is the assignment's own
          // target; otherwise the element is recorded as unset or unknown.
          if (assignmentExpression != null &&
              assignmentExpression.getVariable() == value &&
              registerStateFromWrappedAssignedValue(instruction, assignmentExpression.getValue(), anchorToCreateName)) {
            return false;
          }
          registerUnsetOrUnknownState(
            instruction,
            PhpDfaBasedArrayAnalyzerProcessor.computeArrayName(anchorToCreateName));
          return false;
        }
        // && binds tighter than ||, so there are two cases: a non-constant write into the tracked
        // array's variable, e.g. $a[$k] = 1 while tracking $a['x'], or a write into the same array
        // value while the tracked index is non-constant, e.g. $a['x'] = 1 while tracking $a[$k].
        // Either write may hit the tracked element, so it becomes unknown.
        if (valueValue instanceof Variable &&
            nonConstantIndexValue(value) &&
            PhpLangUtil.equalsVariableNames(valueValue.getName(), getVariableName()) ||
            nonConstantIndexValue(myAnchor) &&
            sameValue((ArrayAccessExpression)value)) {
          setUnknownState(instruction, PhpDfaBasedArrayAnalyzerProcessor.computeArrayName(anchorToCreateName));
          return false;
        }
        // Moves down one level; the loop ends once the value is no longer an array access.
        value = valueValue;
      }
    }
    return super.processArrayAccessInstruction(instruction);
  }

  @Nullable
  private CharSequence getVariableName() {
    if (myAnchor == null) {
      return null;
    }
    // Unlike getValueVariableName this looks at only one level, so for $a['x']['y'] the value
    // $a['x'] is not a Variable and the result is null.
    final Variable variable = ObjectUtils.tryCast(((ArrayAccessExpression)myAnchor).getValue(), Variable.class);
    return variable != null ? variable.getName() : null;
  }

  @Override
  public boolean sameElement(@Nullable PsiElement anchor) {
    return anchor instanceof ArrayAccessExpression &&
           (myAnchor == null || Objects.equals(PhpDfaBasedArrayAnalyzerProcessor.computeArrayName((ArrayAccessExpression)anchor), myArrayName));
  }

  private boolean sameValue(ArrayAccessExpression value) {
    // The cast holds because the only caller first checks nonConstantIndexValue(myAnchor), which
    // requires an array access anchor.
    return PhpPsiUtil.areElementsEquivalent(value.getValue(), ((ArrayAccessExpression)myAnchor).getValue());
  }

  public static boolean nonConstantIndexValue(@Nullable PsiElement anchor) {
    if (anchor instanceof ArrayAccessExpression) {
      // An append such as $a[] has no index value and counts as constant, as do numbers and string
      // literals.
      final ArrayIndex index = ((ArrayAccessExpression)anchor).getIndex();
      PhpPsiElement indexValue = index != null ? index.getValue() : null;
      if (indexValue != null && !PhpDfaBasedArrayAnalyzerProcessor.isStaticIndexValue(indexValue)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    return new PhpPreviousArrayDfaAnalyzerProcessor(myProject, myArgumentName, (ArrayAccessExpression)myAnchor, myStopOnNegations,
                                                    outerRange, myCurrentState, myGlobal);
  }

  @NotNull
  @Override
  protected PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    return new PhpDfaBasedArrayAnalyzerProcessor.PhpArrayDfaBaseStateConditionDFAnalyzer((ArrayAccessExpression)myAnchor, myGlobal,
                                                                                         stopOnNegations, false);
  }

  @Override
  protected CharSequence computeVariableName(PsiElement variable) {
    return PhpDfaBasedArrayAnalyzerProcessor.computeArrayName((ArrayAccessExpression)variable);
  }

  public static PhpPreviousArrayDfaAnalyzerProcessor createFromVariableName(@NotNull Project project,
                                                                            String stateVariableName,
                                                                            PsiElement condition,
                                                                            boolean stopOnNegations,
                                                                            TextRange outerTextRange,
                                                                            PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                            boolean global) {
    ArrayAccessExpression fieldReference =
      ContainerUtil.find(PhpPsiUtil.findChildrenNonStrict(condition, ArrayAccessExpression.class),
                         expression -> stateVariableName.equals(PhpDfaBasedArrayAnalyzerProcessor.computeArrayName(expression)));
    return fieldReference != null ?
           new PhpPreviousArrayDfaAnalyzerProcessor(project, stateVariableName, fieldReference, stopOnNegations, outerTextRange, currentState,
                                                    global) : null;
  }

  public static boolean applicable(String stateVariableName) {
    // Requires a '#' after at least one character: "a#0" has it at index 1 and passes, while "#0"
    // (index 0) and "a" (-1) fail.
    return stateVariableName.indexOf('#') > 0;
  }

  @Override
  public boolean registerStateFromAssignedValue(PhpInstruction assignment, @Nullable PsiElement assignedValue,
                                                @Nullable PsiElement assignedValueAnchor) {
    // Array literal keys are tried first; only when that reports no match does the superclass
    // handle the value as a whole.
    if (PhpPreviousFunctionDfaAnalyzerProcessor.doRegisterStateFromArrayKeyInInit(assignedValue,
                                                                                  hashElement -> tryRegisterArrayKeyAssignment(assignment, hashElement, assignedValueAnchor))) {
      return true;
    }
    return super.registerStateFromAssignedValue(assignment, assignedValue, assignedValueAnchor);
  }

  private boolean tryRegisterArrayKeyAssignment(PhpInstruction assignment, ArrayHashElement hashElement, PsiElement anchor) {
    PhpPsiElement key = hashElement.getKey();
    PhpPsiElement value = hashElement.getValue();
    // A literal entry without a key, such as a plain list item, cannot name an element.
    if (key == null || value == null) return false;
    // Builds the name the key would give on the assigned variable: for $a = ['x' => 1], anchor $a
    // with key 'x' yields the same name as $a['x'], because the key goes through the same index
    // naming.
    String declaredArrayName = PhpDfaBasedArrayAnalyzerProcessor.computeArrayName(anchor, key);
    if (myAnchor != null && declaredArrayName != null && declaredArrayName.equals(myArrayName)) {
      return doRegisterStateFromAssignedValue(assignment, value, declaredArrayName);
    }
    return false;
  }
}
