/*
 * Rewrites a class or function name completed inside a string literal or doc comment into its
 * qualified form. A static class member becomes its FQN with "." turned into "::". Other classes
 * and functions become their FQN, either kept as is or in presentable form. Inside a PHP string
 * literal outside doc comments the text is also escaped. Finally the token's text up to the tail
 * offset is replaced and the caret moves to the tail.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.util.PhpStringUtil;

import org.jetbrains.annotations.NotNull;

public final class PhpNamedElementInStringLiteralInsertHandler implements InsertHandler<PhpLookupElement> {

  private static final PhpNamedElementInStringLiteralInsertHandler INSTANCE = new PhpNamedElementInStringLiteralInsertHandler();

  @Override
  public void handleInsert(@NotNull final InsertionContext context, @NotNull PhpLookupElement item) {
    final PhpNamedElement namedElement = item.getNamedElement();
    String resultString = item.getLookupString();
    final String fqn = namedElement != null ? namedElement.getFQN() : "";
    if (namedElement instanceof PhpClass || namedElement instanceof Function) {
      // A static method is both a Function and a PhpClassMember, so an FQN such as "\Foo\Bar.baz"
      // becomes "\Foo\Bar::baz".
      if (namedElement instanceof PhpClassMember && ((PhpClassMember)namedElement).getModifier().isStatic()) {
        resultString = namedElement.getFQN().replace(".", "::");
      }
      else {
        // A lookup string typed with a leading "\" keeps the full FQN; otherwise the presentable
        // form is used.
        resultString = resultString.startsWith("\\")
                       ? fqn
                       : PhpLangUtil.toPresentableFQN(fqn);
      }
    }

    PsiElement elementAtOffset = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());
    if (PhpPsiUtil.getParentOfClass(elementAtOffset, PhpDocComment.class) == null &&
        PhpPsiUtil.isOfType(elementAtOffset, PhpTokenTypes.STRING_LITERAL)) {
      // escape only PHP strings
      resultString = resultString.replace("\\\\", "\\");
      // Doubled backslashes are collapsed before escaping, so escapeText starts from single
      // separators.
      resultString = PhpStringUtil.escapeText(resultString, false);
    }

    // The replacement starts at the token's own start offset, not the completion start, so any
    // text of that token before the completion point is overwritten too.
    context.getDocument().replaceString(elementAtOffset.getTextOffset(), context.getTailOffset(), resultString);
    context.getEditor().getCaretModel().moveToOffset(context.getTailOffset());
  }

  private PhpNamedElementInStringLiteralInsertHandler() {
  }

  public static PhpNamedElementInStringLiteralInsertHandler getInstance() {
    return INSTANCE;
  }
}
