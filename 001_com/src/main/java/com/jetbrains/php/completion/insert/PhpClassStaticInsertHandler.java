/*
 * Inserts the class reference through the parent handler, then makes sure one "::" follows with
 * the caret behind it, and reopens completion so a static member can be picked next.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.jetbrains.php.completion.PhpCompletionUtil;

import org.jetbrains.annotations.NotNull;

/** A class name completed where a static member follows gets its "::", and completion goes on with the members. */
public final class PhpClassStaticInsertHandler extends PhpReferenceInsertHandler {
  private static final PhpClassStaticInsertHandler INSTANCE = new PhpClassStaticInsertHandler();

  private PhpClassStaticInsertHandler() {
  }

  public static PhpClassStaticInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    super.handleInsert(context, lookupElement);
    // An existing "::" just after the caret is stepped over by its two characters instead of being
    // typed again, so completing Foo in Foo|::bar gives Foo::bar, not Foo::::bar.
    if (PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), "::")) {
      context.getEditor().getCaretModel().moveToOffset(context.getEditor().getCaretModel().getOffset() + 2);
    }
    else {
      PhpInsertHandlerUtil.insertStringAtCaret(context, "::");
    }
    // Runs only after the caret sits behind "::", so the new completion starts there.
    PhpCompletionUtil.showCompletion(context);
  }
}
