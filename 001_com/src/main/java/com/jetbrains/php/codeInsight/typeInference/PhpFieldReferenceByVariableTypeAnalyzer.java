/*
 * Infers the type of a field read through a variable, such as $obj->field, by processing
 * control-flow instructions relative to the original read. A write to the same field sets the type
 * from the written value and ends that path. Conditions are examined with
 * PhpFieldReferenceByVariableTypeDFAnalyzer to pick up types they imply, and a write to the
 * variable itself ends the walk. A method call on the variable sets an ambiguity flag that callers
 * read through isAmbiguousResult.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpDefaultTypeDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnaryInfixPostfixTP;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldReferenceByVariableTypeAnalyzer extends PhpTypeAnalyzerProcessor {
  private final PhpAccessFieldByVariableInstruction myOriginalReadInstruction;
  @NotNull
  private final CharSequence myFieldName;
  @Nullable
  private final CharSequence myVariableName;

  /**
   * Set only by a method call on the tracked variable; it never stops traversal by itself.
   */
  private boolean myAmbiguousResult;

  public PhpFieldReferenceByVariableTypeAnalyzer(PhpAccessFieldByVariableInstruction originalReadInstruction, @NotNull CharSequence fieldName, @Nullable CharSequence variableName) {
    myOriginalReadInstruction = originalReadInstruction;
    myFieldName = fieldName;
    myVariableName = variableName;
  }

  @Override
  public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction curInstruction) {
    // Accesses in object context are matched on field name alone and then handled by the generic
    // access logic.
    if (PhpLangUtil.equalsFieldNames(myFieldName, curInstruction.getFieldName())) {
      return processAccessInstruction(curInstruction);
    }
    return true;
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction curInstruction) {
    // Only writes, including by-reference writes, to the same field reference as the original read
    // settle the type; reads let traversal continue.
    if (myOriginalReadInstruction.isSameFieldReference(curInstruction) &&
        (curInstruction.getAccess().isWrite() || curInstruction.getAccess().isWriteRef())) {

      final FieldReference fieldReference = curInstruction.getFieldReference();
      // Without field reference PSI the written value cannot be typed, so traversal goes on.
      if (fieldReference == null) {
        return true;
      }

      final PsiElement parent = fieldReference.getParent();

      // For a postfix ++ or -- the type comes from the postfix expression's type provider instead
      // of the field's own inferred type.
      if (parent instanceof UnaryExpression && PhpPsiUtil.isOfType(parent, PhpElementTypes.POSTFIX_EXPRESSION)) {
        setType(PhpUnaryInfixPostfixTP.getType((UnaryExpression)parent));
      }
      else {
        final PhpTypeAnalyserVisitor typeVisitor = new PhpTypeAnalyserVisitor();
        typeVisitor.addInferredType(fieldReference);
        setType(typeVisitor.getType());
      }

      // Once the written type is recorded, this path needs no further instructions.
      return false;
    }
    return true;
  }

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    // A call such as $obj->reset() on the same variable may change the field inside the object, so
    // the result is marked ambiguous while traversal continues.
    if (myVariableName != null) {
      final MethodReference methodReference = ObjectUtils.tryCast(instruction.getFunctionReference(), MethodReference.class);
      final Variable classReferenceVariable =
        methodReference != null ? ObjectUtils.tryCast(methodReference.getClassReference(), Variable.class) : null;
      if (classReferenceVariable != null && PhpLangUtil.equalsVariableNames(myVariableName, classReferenceVariable.getName())) {
        myAmbiguousResult = true;
      }
    }

    return super.processPhpCallInstruction(instruction);
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
      PhpAccessInstruction.Access access = instruction.getAccess();
      // Assigning a new value to the variable itself ends traversal; a by-reference write does
      // not, because only isWrite is checked.
      if (access.isWrite()) {
        return false;
      }
    }
    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    // A new analyzer per condition extracts the type that the condition implies for the field on
    // the given branch result.
    final PhpDefaultTypeDFAnalyzer analyzer = new PhpFieldReferenceByVariableTypeDFAnalyzer(myFieldName, myVariableName);
    final PhpType type = analyzer.performDFA(instruction.getCondition(), instruction.getResult());

    // An empty type means the condition tells nothing about the field; otherwise the type is
    // recorded, and traversal stops only when the analyzer reports the type as complete.
    if (!type.isEmpty()) {
      setType(type);
      return !analyzer.completeTypeComputed();
    }

    return true;
  }

  @Override
  public boolean shouldSkipAmbiguousPredecessors() {
    return true;
  }

  public boolean isAmbiguousResult() {
    return myAmbiguousResult;
  }
}
