package com.jetbrains.php.completion.expectedArguments;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A call whose result is one of the expected arguments (its function declares the same expected return values):
 * "name()" is inserted, with the caret inside the parentheses when the function takes parameters.
 */
public class PhpExpectedFunctionCallArgumentLookupElement extends LookupElement {
  private final Function myFunction;

  public PhpExpectedFunctionCallArgumentLookupElement(@NotNull Function function) {
    myFunction = function;
  }

  protected @NotNull Function getFunction() {
    return myFunction;
  }

  /** What is written before the function's name ("" for a function). */
  protected @NotNull String getQualifier() {
    // Subclasses override this to put a qualifier in front of the name; for a plain function it
    // stays empty.
    return "";
  }

  @Override
  public @NotNull String getLookupString() {
    // The qualifier and name are both matched and inserted; the "()" is added only on insert.
    return getQualifier() + myFunction.getName();
  }

  @Override
  public @NotNull Object getObject() {
    return myFunction;
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
    // "()" is shown greyed after the name but is not part of the lookup string.
    presentation.setTailText("()", true);
    presentation.setItemTextBold(true);
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    int tail = context.getTailOffset();
    context.getDocument().insertString(tail, "()");
    // Name ending at offset 10: "()" fills 10–11. The caret goes to 11, inside the parentheses,
    // when there are parameters; otherwise to 12, after ")".
    context.getEditor().getCaretModel().moveToOffset(myFunction.getParameters().length > 0 ? tail + 1 : tail + 2);
  }
}
