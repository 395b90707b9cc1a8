package com.jetbrains.php.completion.phpunit;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

/**
 * Inserts the class a PHPUnit @covers tag names: the fully qualified name (a doc tag resolves no imports), unless a
 * namespace was typed before the name already, which the short name then completes.
 */
public final class PhpUnitCoversClassInsertHandler implements InsertHandler<LookupElement> {
  public static final PhpUnitCoversClassInsertHandler INSTANCE = new PhpUnitCoversClassInsertHandler();

  private PhpUnitCoversClassInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    // Only class elements are rewritten; any other item keeps the default insertion.
    if (!(item instanceof PhpLookupElement lookupElement) || !(lookupElement.getNamedElement() instanceof PhpClass phpClass)) return;
    int start = context.getStartOffset();
    CharSequence text = context.getDocument().getCharsSequence();
    // A backslash right before the name means a namespace was typed already, so the short name
    // stays.
    if (start > 0 && text.charAt(start - 1) == '\\') return;
    String fqn = phpClass.getFQN();
    // Exactly one leading backslash either way. Example: "App\Tests\Foo" becomes "\App\Tests\Foo".
    String name = fqn.startsWith("\\") ? fqn : "\\" + fqn;
    context.getDocument().replaceString(start, context.getTailOffset(), name);
    context.getEditor().getCaretModel().moveToOffset(start + name.length());
  }
}
