/*
 * Drives the in-place rename of a PHP parameter created by the introduce-parameter refactoring.
 * createFieldToStartTemplateOn runs the refactoring and caches the new Parameter, which
 * getVariable, getCaretOffset and performIntroduce then read, so it has to run before them. Rename
 * ranges and the caret are shifted past the leading dollar sign so only the identifier is edited.
 * Once the name is chosen, performIntroduce gathers every reference to the enclosing function and
 * hands them, under a write action, to PhpIntroduceParameterHandler.
 */
package com.jetbrains.php.refactoring.introduce.introduceParameter;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpBaseInplaceIntroducer;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpParameterInplaceIntroducer extends PhpBaseInplaceIntroducer<Parameter, PhpIntroduceVariableSettings> {
  /**
   * Length of the "$" that starts a PHP variable name; offsets add it so editing begins at the
   * identifier.
   */
  private static final int DOLLAR_PREFIX_LEN = 1;
  private Parameter myIntroducedParameter;

  public PhpParameterInplaceIntroducer(@NotNull PhpIntroduceVariableHandler handler,
                                       @NotNull PhpIntroduceContext context,
                                       @NotNull PhpIntroduceVariableSettings settings) {
    super(handler, context, settings);
  }

  @Override
  protected @NotNull Parameter createFieldToStartTemplateOn(final boolean replaceAll, final String @NotNull [] names) {
    // Running the refactoring inserts the parameter; the cast gives null if the introduced element
    // is not a Parameter, which the assert rejects.
    final Parameter parameter = ObjectUtils.tryCast(runRefactoring().getIntroducedElement(), Parameter.class);
    assert parameter != null;
    myIntroducedParameter = parameter;
    return parameter;
  }

  /**
   * Starts from the element's whole text and lets PhpRefactoringUtil narrow it to the variable
   * identifier.
   */
  protected @NotNull TextRange getRangeToRename(@NotNull PsiElement element) {
    return PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, element.getTextLength()), element);
  }

  protected @NotNull TextRange getRangeToRename(@NotNull PsiReference reference) {
    return PhpRefactoringUtil.getVariableIdentifierRange(reference.getRangeInElement(), reference.getElement());
  }

  /**
   * For "$foo" starting at offset 10, the highlight starts at 11, on "f".
   */
  protected int adjustHighlightsStartOffset(int offset) {
    // drops the $ prefix off the range
    return offset + DOLLAR_PREFIX_LEN;
  }

  @Override
  protected String @NotNull [] suggestNames(boolean replaceAll, @Nullable Parameter variable) {
    PhpIntroduceVariableNameSuggestionProvider nameSuggestionProvider =
      new PhpIntroduceVariableNameSuggestionProvider(myContext, PhpIntroduceVariableHandler.getOccupiedElements(myContext));

    return nameSuggestionProvider.getSuggestedNames();
  }

  /**
   * Relies on myIntroducedParameter already being set; a parameter text offset of 20 puts the
   * caret at 21, just after the "$".
   */
  protected int getCaretOffset() {
    return myIntroducedParameter.getTextOffset() + DOLLAR_PREFIX_LEN;
  }

  /**
   * No validity check is made here, so the template is never rejected by this method.
   */
  protected boolean ensureValid() {
    return true;
  }

  @Override
  protected @Nullable Parameter getVariable() {
    return myIntroducedParameter;
  }

  @Override
  protected void performIntroduce() {
    // A parameter outside any function has no calls to update, so nothing is done.
    Function function = PhpPsiUtil.getParentOfClass(myIntroducedParameter, Function.class);
    if (function == null) {
      return;
    }

    // All references are collected before entering the write action.
    Collection<PsiReference> references = ReferencesSearch.search(function).findAll();
    IntSet lastArgument = new IntOpenHashSet();
    // The set holds only the index of the function's last parameter; with three parameters it
    // holds 2.
    lastArgument.add(function.getParameters().length - 1);

    // Call-site PSI edits must run inside a write action; both maps are empty and myInsertedName
    // carries the name chosen in the template.
    ApplicationManager.getApplication()
      .runWriteAction(() -> PhpIntroduceParameterHandler.processUsages(myProject, myContext, references, Collections.emptyMap(),
                                                                       Collections.emptyMap(), function,
                                                                       lastArgument, myInsertedName));
  }
}
