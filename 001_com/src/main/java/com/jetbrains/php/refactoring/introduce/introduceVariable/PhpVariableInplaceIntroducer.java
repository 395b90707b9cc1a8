/*
 * Drives the in-place form of Introduce Variable. createFieldToStartTemplateOn runs the
 * refactoring at once and finds the assigned Variable inside the inserted statement. It records
 * that variable's range in a document RangeMarker, and getVariable later restores the element from
 * that marker. Name candidates come from the same provider the dialog uses, built from the
 * occupied declarations.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.editor.RangeMarker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.introduce.PhpBaseInplaceIntroducer;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Introduces a variable in place: the assignment "$name = <expr>;" is written under the first suggested name first,
 * then the template renames the assigned variable together with its uses.
 */
public class PhpVariableInplaceIntroducer extends PhpBaseInplaceIntroducer<Variable, PhpIntroduceVariableSettings> {
  /**
   * A marker rather than the PSI element, because the marker's range follows document edits made
   * while the template runs.
   */
  private RangeMarker myIntroducedVariableMarker;

  public PhpVariableInplaceIntroducer(@NotNull PhpIntroduceVariableHandler handler,
                                      @NotNull PhpIntroduceContext context,
                                      @NotNull PhpIntroduceVariableSettings settings) {
    super(handler, context, settings);
  }

  @Override
  protected @Nullable Variable createFieldToStartTemplateOn(boolean replaceAll, String @NotNull [] names) {
    // The statement is inserted now under a first name so the template has a real variable to
    // rename.
    PsiElement statement = runRefactoring().getIntroducedElement();
    // Passing false as the strict argument lets the statement itself count if it is the
    // assignment.
    AssignmentExpression assignment = PsiTreeUtil.findChildOfType(statement, AssignmentExpression.class, false);
    Variable variable = assignment != null && assignment.getVariable() instanceof Variable v ? v : null;
    // The refactoring is expected to always produce an assignment to a plain variable.
    assert variable != null : statement;
    myIntroducedVariableMarker = myEditor.getDocument().createRangeMarker(variable.getTextRange());
    return variable;
  }

  @Override
  protected String @NotNull [] suggestNames(boolean replaceAll, @Nullable Variable variable) {
    return new PhpIntroduceVariableNameSuggestionProvider(myContext, PhpIntroduceVariableHandler.getOccupiedElements(myContext))
      .getSuggestedNames();
  }

  @Override
  protected @Nullable Variable getVariable() {
    // Returns null until createFieldToStartTemplateOn has run.
    return myIntroducedVariableMarker != null ? restoreElementFromMarker(myIntroducedVariableMarker, Variable.class) : null;
  }
}
