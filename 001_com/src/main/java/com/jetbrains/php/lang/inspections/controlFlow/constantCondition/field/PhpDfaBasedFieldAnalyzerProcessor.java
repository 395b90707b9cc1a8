/*
 * Tracks data-flow type states of a field read through a local variable, naming each state with a
 * composite key: the variable name, a dot, then the field name. The processor limits its analysis
 * to the field reference held as its anchor. Its nested analyzer builds states only for field
 * references equivalent to that anchor. Both produce the key through computeFieldName, so their
 * states line up.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaBasedFieldAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer<PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState> {

  public PhpDfaBasedFieldAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  /**
   * With no anchor, every name matches; otherwise the name must equal the anchor's composite key,
   * so states of other fields or other receivers are ignored.
   */
  @Override
  protected boolean sameVariableName(CharSequence name) {
    return myAnchor == null || name.equals(computeFieldName((FieldReference)myAnchor));
  }

  @Override
  protected final @NotNull PhpConditionDFAnalyzer<PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState> createAnalyzer(boolean stopOnNegations) {
    return new PhpFieldDfaBaseStateConditionDFAnalyzer((FieldReference)myAnchor, myGlobal, stopOnNegations, myReverseBinaryExpression);
  }

  /**
   * Returns null when the receiver is not a plain variable or the field name comes out empty; for
   * example, receiver variable obj and field prop give "obj.prop".
   */
  public static @Nullable String computeFieldName(FieldReference field) {
    Variable variable = ObjectUtils.tryCast(field.getClassReference(), Variable.class);
    if (variable != null) {
      String name = computeFieldNameNodeText(field);
      if (StringUtil.isNotEmpty(name)) return variable.getName() + "." + name;
    }
    return null;
  }

  /**
   * When getName is empty, as for a dynamic field name, falls back to the text of the name node so
   * that such fields still get a key.
   */
  public static @Nullable String computeFieldNameNodeText(FieldReference field) {
    String name = field.getName();
    if (StringUtil.isEmpty(name)) {
      PsiElement nameNode = PhpStateArgumentInfo.getVariableNameNode(field);
      if (nameNode != null) {
        return nameNode.getText();
      }
    }
    return name;
  }

  public static final class PhpFieldDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    private final @Nullable FieldReference myFieldReference;

    public PhpFieldDfaBaseStateConditionDFAnalyzer(@Nullable FieldReference fieldReference, boolean global, boolean stopOnNegations, boolean reverseBinaryExpression) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myFieldReference = fieldReference;
    }

    /**
     * A field whose key cannot be computed gets the unknown state rather than a state with a null
     * name.
     */
    @Override
    public @NotNull PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState state) {
      String fieldName = computeFieldName((FieldReference)element);
      return fieldName != null ? new PhpVariableDfaState(fieldName, state) : createUnknownState();
    }

    /**
     * A null target field reference accepts every field reference; otherwise only references
     * equivalent to it are processed.
     */
    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      return elementToProcess instanceof FieldReference &&
             (myFieldReference == null || PhpPsiUtil.areElementsEquivalent(elementToProcess, myFieldReference));
    }
  }
}
