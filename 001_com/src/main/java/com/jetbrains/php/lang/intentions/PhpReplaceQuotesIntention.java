/*
 * Toggles a PHP string literal between single and double quotes. getPresentation offers the action
 * only where the element is a string token or sits inside a string literal. invoke climbs to the
 * enclosing StringLiteralExpression, skips heredoc and nowdoc strings, and calls updater.cancel
 * when the text can't be re-escaped. It then swaps the literal's AST node for a freshly parsed
 * one. The new text is built by stripping the quotes and any binary prefix, unescaping under the
 * old quote's rules and escaping under the new quote's rules.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReplaceQuotesIntention extends PsiUpdateModCommandAction<PsiElement> {
  @IntentionName @IntentionFamilyName
  public static final String TEXT = PhpBundle.message("replace.quotes");
  private static final char SINGLE_QUOTE = '\'';
  private static final char DOUBLE_QUOTE = '"';

  /**
   * Newline and tab are passed to escapeText as its character set on every conversion.
   */
  private static final Set<Character> SET = Set.of('\n', '\t');

  public PhpReplaceQuotesIntention() {
    super(PsiElement.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (PhpWorkaroundUtil.isIntentionAvailable(element) && isStringLiteral(element)) {
      return Presentation.of(getFamilyName());
    }
    return null;
  }

  /**
   * True for plain or single-quoted string tokens, for any node whose AST parent is a STRING
   * element, or for an element whose grandparent is a StringLiteralExpression.
   */
  public static boolean isStringLiteral(@NotNull PsiElement element) {
    ASTNode node = element.getNode();
    if (node == null) return false;
    IElementType type = node.getElementType();
    IElementType parentType = node.getTreeParent().getElementType();
    return type == PhpTokenTypes.STRING_LITERAL ||
           parentType == PhpElementTypes.STRING ||
           type == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ||
           element.getParent() != null && element.getParent().getParent() instanceof StringLiteralExpression;
  }

  @Override
  public @NotNull String getFamilyName() {
    return TEXT;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // Passing false makes the search start above the element, so the caret's token resolves to its
    // whole literal.
    final StringLiteralExpression string = PhpPsiUtil.getParentOfClass(element, false, StringLiteralExpression.class);

    if (string == null || string.isHeredoc() || PhpHeredocToStringIntention.isNowdoc(string)) return;
    // The flag tells the check whether the target quote is double, i.e. whether the source literal
    // is single-quoted.
    if (!PhpStringUtil
      .isUnescapableText(string.getText(), getNewQuote(string.isSingleQuote()) == '\"')) {
      updater.cancel(PhpBundle.message("intention.replace.quotes"));
    }

    final PsiElement newElement = createLiteralWithChangedQuotes(string);
    // The swap is done on the parent AST node with replaceChild, so the new literal takes the old
    // one's place in the tree.
    ASTNode parentNode = string.getNode();
    ASTNode tempNode = parentNode.getTreeParent();
    tempNode.replaceChild(parentNode, newElement.getNode());
  }

  public static StringLiteralExpression createLiteralWithChangedQuotes(@NotNull StringLiteralExpression string) {
    return PhpPsiElementFactory.createPhpPsiFromText(string.getProject(), StringLiteralExpression.class, createTextWithChangedQuotes(string));
  }

  public static @NotNull String createTextWithChangedQuotes(@NotNull StringLiteralExpression string) {
    return string.isHeredoc() ? createHeredocTextWithChangedQuotes(string) :
           createTextWithChangedQuotes(string.getText(), string.isSingleQuote());
  }

  private static @NotNull String createHeredocTextWithChangedQuotes(@NotNull StringLiteralExpression string) {
    char newQuote = getNewQuote(string.isSingleQuote());
    // The old quote is always the opposite of the new one.
    char oldQuote = newQuote == DOUBLE_QUOTE ? SINGLE_QUOTE : DOUBLE_QUOTE;
    String escapedContent = escapeString(string.getContents(), newQuote, oldQuote);
    final String elementText = string.getText();
    // Everything before the value range, such as the opening marker, is kept verbatim, and so is
    // everything after it.
    String heredocStart = elementText.substring(0, string.getValueRange().getStartOffset());
    String heredocEnd = elementText.substring(string.getValueRange().getEndOffset());
    return heredocStart + escapedContent + heredocEnd;
  }

  public static @NotNull String createTextWithChangedQuotes(String data, boolean singleQuote) {
    char newQuote = getNewQuote(singleQuote);
    char oldQuote = newQuote == DOUBLE_QUOTE ? SINGLE_QUOTE : DOUBLE_QUOTE;

    // For b'it' with singleQuote true, the prefix is "b", the substring from 2 to length minus 1
    // yields it, and the result is b"it". Without a prefix the substring starts at 1, just past
    // the opening quote.
    String isBinary = "";
    if (data.startsWith("b") || data.startsWith("B")) {
      isBinary = data.substring(0, 1);
    }
    data = data.substring(1 + isBinary.length(), data.length() - 1);
    data = escapeString(data, newQuote, oldQuote);
    return isBinary + newQuote + data + newQuote;
  }


  /**
   * A single-quoted source becomes double-quoted, and any other becomes single-quoted.
   */
  private static char getNewQuote(boolean singleQuote) {
    return singleQuote ? DOUBLE_QUOTE : SINGLE_QUOTE;
  }

  /**
   * Unescapes with single-quote rules when the old quote is single, then escapes with single-quote
   * rules when the new quote is single.
   */
  public static String escapeString(String t, char newQuote, char oldQuote) {
    String temp = PhpStringUtil.unescapeText(t, oldQuote == SINGLE_QUOTE);
    return PhpStringUtil.escapeText(temp, newQuote == SINGLE_QUOTE, SET);
  }
}
