/*
 * Array-access type analysis for arrays held in an object field, such as $obj->items[$k]. An
 * access matches when its base is a field reference with the given field name and a
 * class-reference expression equivalent to the stored one. The same matcher serves both
 * array-access instructions and the nested DFA analyzer's array values. A write that overwrites
 * the field itself ends the preliminary traversal.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldReferenceArrayAccessTypeAnalyzer extends PhpArrayAccessTypeAnalyzer {
  private final String myName;
  @NotNull
  private final PsiElement myClassReference;

  public PhpFieldReferenceArrayAccessTypeAnalyzer(@NotNull PsiElement classReference, String fieldName, PsiElement key) {
    super(key);
    myClassReference = classReference;
    myName = fieldName;
  }

  @Override
  protected boolean isSameValue(PhpArrayAccessInstruction curInstruction) {
    // Accesses on a plain variable carry a variable name, so only name-less ones can sit on a
    // field; the cast relies on such instructions being anchored on an ArrayAccessExpression.
    return (curInstruction.getVariableName() == null) && sameFieldReference((ArrayAccessExpression)curInstruction.getAnchor());
  }

  private boolean sameFieldReference(final ArrayAccessExpression anchor) {
    return sameFieldReference((PsiElement)anchor.getValue());
  }

  private boolean sameFieldReference(@Nullable final PsiElement anchor) {
    final FieldReference fieldReference = ObjectUtils.tryCast(anchor, FieldReference.class);
    if (fieldReference == null) {
      return false;
    }

    final PhpExpression classReference = fieldReference.getClassReference();
    // Field references without a class reference never match; names follow PHP field-name rules
    // and class references are compared by PSI equivalence.
    return (classReference != null) &&
           PhpLangUtil.equalsFieldNames(fieldReference.getName(), myName) &&
           PhpPsiUtil.areElementsEquivalent(classReference, myClassReference);
  }

  @Override
  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
    // An overwrite of the whole field at this point replaces any earlier array contents, so the
    // preliminary traversal stops here.
    if (sameFieldReference((PsiElement)instruction.getAnchor()) &&
        elementOverwritten(instruction.getAccess(), instruction.getAnchor())) {
      handlePreliminaryTraversalEnd();
      return false;
    }
    return super.processAccessFieldByVariableInstruction(instruction);
  }

  @Override
  protected @NotNull PhpArrayAccessTypeDFAnalyzer createAnalyzer(@Nullable PsiElement key) {
    return new PhpFieldReferenceArrayAccessTypeDFAnalyzer(key);
  }

  /**
   * Kept non-static so isSameArrayValue can use the enclosing analyzer's field name and class
   * reference.
   */
  private final class PhpFieldReferenceArrayAccessTypeDFAnalyzer extends PhpArrayAccessTypeDFAnalyzer {

    private PhpFieldReferenceArrayAccessTypeDFAnalyzer(@Nullable PsiElement key) {
      super(key);
    }

    @Override
    protected boolean isSameArrayValue(PsiElement arrayValue) {
      return sameFieldReference(arrayValue);
    }
  }
}
