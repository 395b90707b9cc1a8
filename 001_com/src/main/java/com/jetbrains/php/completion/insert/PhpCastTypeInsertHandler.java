/*
 * One shared instance, reached through getInstance, serves every cast completion.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

/** A cast type is completed inside "(": the ")" is added when missing and the caret goes after it. */
public final class PhpCastTypeInsertHandler implements InsertHandler<LookupElement> {
  private static final PhpCastTypeInsertHandler INSTANCE = new PhpCastTypeInsertHandler();

  private PhpCastTypeInsertHandler() {
  }

  public static PhpCastTypeInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    // When ")" already follows, the caret steps over it rather than adding a second one:
    // completing (in|) to int leaves the caret after ")".
    if (PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), ")")) {
      context.getEditor().getCaretModel().moveToOffset(context.getEditor().getCaretModel().getOffset() + 1);
    }
    else {
      // No ")" follows the caret, so one is written there, turning "(int" into "(int)".
      PhpInsertHandlerUtil.insertStringAtCaret(context, ")");
    }
  }
}
