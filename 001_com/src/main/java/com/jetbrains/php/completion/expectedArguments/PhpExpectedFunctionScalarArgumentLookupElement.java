/*
 * Completion item for a scalar expected argument such as a string or a number. Its lookup string
 * is the stored value, with quotes removed when completion happens inside a string literal and the
 * value is itself a string literal, so the quotes the user already typed are not doubled. The type
 * FQN is shown as type text, and each insertion is counted in usage statistics.
 */
package com.jetbrains.php.completion.expectedArguments;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.completion.statistics.PhpCompletionUsageCollector;

import org.jetbrains.annotations.NotNull;

public class PhpExpectedFunctionScalarArgumentLookupElement extends LookupElement implements PhpExpectedFunctionArgumentLookupElement {
  private final String myValue;
  /**
   * Ranking position taken from the expected argument and returned by getOrder.
   */
  private final int myOrder;
  private final boolean myInsideStringLiteral;
  private final boolean myArgumentStringLiteral;
  /**
   * Type shown as the item's type text.
   */
  @NotNull
  private final String myTypeFqn;

  public PhpExpectedFunctionScalarArgumentLookupElement(@NotNull String value,
                                                        int order,
                                                        boolean insideStringLiteral,
                                                        boolean argumentStringLiteral,
                                                        @NotNull String type) {
    myValue = value;
    myOrder = order;

    myInsideStringLiteral = insideStringLiteral;
    myArgumentStringLiteral = argumentStringLiteral;
    myTypeFqn = type;
  }

  @Override
  public @NotNull String getLookupString() {
    return processStringLiteral(myValue, myInsideStringLiteral, myArgumentStringLiteral);
  }

  @Override
  public int getOrder() {
    return myOrder;
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    // The default rendering takes the item text from the lookup string, so the displayed text is
    // unquoted in the same way.
    super.renderElement(presentation);

    presentation.setTypeText(myTypeFqn);
    presentation.setItemTextBold(true);
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    // The default insertion is kept as is; the extra call only records a usage statistic for the
    // project.
    super.handleInsert(context);

    PhpCompletionUsageCollector.triggerInsertScalarExpectedArgument(context.getProject());
  }

  /**
   * Example: the value 'a' (quotes included) becomes a when both flags are true; if either flag is
   * false, the value is returned unchanged.
   */
  public static @NotNull String processStringLiteral(@NotNull String value, boolean insideStringLiteral, boolean argumentStringLiteral) {
    return insideStringLiteral && argumentStringLiteral ? StringUtil.unquoteString(value) : value;
  }

  public boolean isInsideStringLiteral() {
    return myInsideStringLiteral;
  }
}
