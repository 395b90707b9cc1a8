/*
 * The name comparison everywhere goes through PhpLangUtil.equalsVariableNames, so the element
 * writes, the whole-variable writes and the conditions all agree on which variable is tracked.
 * isSameValue picks the array accesses on that variable. The variable-access override stops the
 * walk at a write of the whole variable. createAnalyzer gives the condition analyzer the same name
 * check.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the type of one key's element in an array held in the variable of the given name.
 */
public class PhpVariableArrayAccessTypeAnalyzer extends PhpArrayAccessTypeAnalyzer {
  @NotNull
  private final CharSequence myVariableName;

  public PhpVariableArrayAccessTypeAnalyzer(@NotNull CharSequence variableName, @Nullable PsiElement key) {
    super(key);
    myVariableName = variableName;
  }

  @Override
  protected boolean isSameValue(PhpArrayAccessInstruction curInstruction) {
    // Only the variable name is compared, so any array access through a variable of that name
    // counts as the tracked array.
    return PhpLangUtil.equalsVariableNames(myVariableName, curInstruction.getVariableName());
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // Assigning the whole variable replaces every element, so older element writes do not count.
    if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName()) &&
        elementOverwritten(instruction.getAccess(), instruction.getAnchor())) {
      // Along this path the element's value comes from the array as a whole, so the exact-index
      // flag set on any path walked so far is cleared before the walk stops.
      handlePreliminaryTraversalEnd();
      return false;
    }
    // Other variables, and reads or compound writes of this one, go to the inherited handling.
    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  protected @NotNull PhpArrayAccessTypeDFAnalyzer createAnalyzer(@Nullable PsiElement key) {
    return new PhpArrayAccessTypeDFAnalyzer(key) {
      @Override
      protected boolean isSameArrayValue(PsiElement arrayValue) {
        // A condition names the array through a Variable element; any other expression holding an
        // array is not taken as the tracked one.
        return arrayValue instanceof Variable && PhpLangUtil.equalsVariableNames(myVariableName, ((Variable)arrayValue).getName());
      }
    };
  }
}
