/*
 * After the parent handler inserts the reference, adds the "$" that a static property needs when
 * it is reached through "::", judged from the characters around the completion's start offset.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

/** A static property after "::" is written with its "$" (A::$field); constants and "->" access are not. */
public final class PhpFieldInsertHandler extends PhpReferenceInsertHandler {
  private static final PhpFieldInsertHandler INSTANCE = new PhpFieldInsertHandler();

  private PhpFieldInsertHandler() {
  }

  public static PhpFieldInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    super.handleInsert(context, lookupElement);
    // Only a non-constant static Field goes on; any other lookup object, constants and instance
    // fields keep the text the parent wrote.
    if (!(lookupElement.getObject() instanceof Field field) || field.isConstant() || !field.getModifier().isStatic()) return;
    int start = context.getStartOffset();
    CharSequence text = context.getDocument().getCharsSequence();
    // Both colons must sit just before the start, and start >= 2 keeps charAt in range. A "$"
    // already at the start is not doubled; e.g. "A::field" with start 3 gets "$" at 3, giving
    // "A::$field".
    if (start >= 2 && text.charAt(start - 1) == ':' && text.charAt(start - 2) == ':' && (start >= text.length() || text.charAt(start) != '$')) {
      context.getDocument().insertString(start, "$");
    }
  }
}
