/*
 * Converts a heredoc or nowdoc literal at the caret into an ordinary quoted PHP string.
 * getPresentation offers the action only when the caret element's parent is a heredoc
 * StringLiteralExpression, and words it differently for a nowdoc. invoke rebuilds the body from
 * the literal's child nodes, escaping them for the chosen quote, strips the closing tag's
 * indentation from each line and swaps in a newly parsed literal. isNowdoc reads the opening tag
 * and decides between single and double quotes in both places.
 */
package com.jetbrains.php.lang.intentions.stringDoc;

import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpFlexibleHeredocHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpHeredocToStringIntention extends PsiUpdateModCommandAction<PsiElement> {

  /**
   * Both constants double as the quoteType argument of escapeSymbols: nowdocs become single-quoted
   * strings, heredocs double-quoted ones.
   */
  static final char SINGLE_QUOTE = '\'';
  static final char DOUBLE_QUOTE = '"';

  public PhpHeredocToStringIntention() {
    // Accepts any PSI element; the heredoc filtering happens in getPresentation and again in
    // invoke.
    super(PsiElement.class);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    PsiElement parent = element.getParent();
    if(parent instanceof StringLiteralExpression) {
      ASTNode parentNode = parent.getNode();
      if (parentNode == null || parentNode.getElementType() != PhpElementTypes.HEREDOC) {
        return;
      }
      ASTNode[] elements = parentNode.getChildren(null);

      char quoteType = isNowdoc(parent) ? SINGLE_QUOTE : DOUBLE_QUOTE;
      String binary = "";
      // The first child is the opening tag token, so a leading b or B there is the binary-string
      // prefix, which is carried over in front of the new opening quote.
      String text = parent.getFirstChild().getText();
      if (text.startsWith("b") || text.startsWith("B")) {
        binary = text.substring(0, 1);
      }
      // A newline is prepended so the first body line also matches "\n" + endIndent below, and
      // substring(1) drops it again; example: body "  a\n  b" with end indent "  " becomes "\n
      // a\n  b", then "\na\nb", then "a\nb".
      String content = "\n" + getEscapedContent(elements, quoteType);
      String endIndent = PhpFlexibleHeredocHelper.getEndTagIndent((StringLiteralExpression)parent);
      content = content.replace("\n" + endIndent, "\n");
      content = content.substring(1);
      // The text is parsed as an assignment and its first StringLiteralExpression becomes the
      // replacement; if parsing yields none, the heredoc is left as it is.
      StringLiteralExpression literal =
        PhpPsiElementFactory.createFirstFromText(context.project(), StringLiteralExpression.class, "$a = "
                                                                                             + binary + quoteType + content + quoteType);
      if (literal != null) {
        parent.replace(literal);
      }
    }
  }

  /**
   * Concatenates the text of every child except the opening and closing tag tokens; variable nodes
   * are copied raw so interpolation still works, all other text goes through escapeSymbols.
   */
  static public String getEscapedContent(ASTNode[] elements, char quoteType) {
    StringBuilder answer = new StringBuilder();
    for (ASTNode node : elements) {
      if (node.getElementType() != PhpTokenTypes.HEREDOC_START && node.getElementType() != PhpTokenTypes.HEREDOC_END) {
        if (node.getElementType() != PhpStubElementTypes.VARIABLE) {
          answer.append(escapeSymbols(node.getText(), quoteType));
        }
        else {
          answer.append((node.getText()));
        }
      }
    }
    return answer.toString();
  }

  /**
   * For double quotes each pair of backslashes is first collapsed to one; then every backslash is
   * doubled and every quoteType character gets a backslash in front. Example with single quotes:
   * it's \ becomes it\'s \\.
   */
  static public String escapeSymbols(String arg, char quoteType) {
    if (quoteType == DOUBLE_QUOTE) {
      arg = arg.replace("\\\\", "\\");
    }
    char[] chars = arg.toCharArray();
    StringBuilder answer = new StringBuilder();
    for (char c : chars) {
      if (c == quoteType) {
        answer.append('\\');
      }
      if (c == '\\') {
        answer.append('\\');
      }
      answer.append(c);
    }
    return answer.toString();
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return null;
    ASTNode node = element.getNode();
    if (node == null) return null;
    PsiElement parent = element.getParent();
    if (parent instanceof StringLiteralExpression && PhpPsiUtil.isOfType(parent, PhpElementTypes.HEREDOC)) {
      if (isNowdoc(parent)) {
        return Presentation.of(PhpBundle.message("intention.family.name.convert.nowdoc.to.string.literal"));
      }
      return Presentation.of(PhpBundle.message("intention.family.name.convert.heredoc.to.string.literal"));
    }
    return null;
  }

  /**
   * Reports whether the tag name in the opening tag token starts with a single quote after "<<<",
   * an optional b/B prefix and spaces. Example: b<<< 'EOT' skips to index 5, finds the quote and
   * returns true, while <<<EOT returns false; a first child that is not the opening tag token also
   * gives false.
   */
  static public boolean isNowdoc(@NotNull PsiElement docBegin) {
    PsiElement docStart = docBegin.getFirstChild();
    if (PhpPsiUtil.isOfType(docStart, PhpTokenTypes.HEREDOC_START)) {
      String docStartText = docStart.getText();
      // skip "<<<" and an optional binary prefix, then spaces before the tag
      int counter = 3;
      if (docStartText.startsWith("b") || docStartText.startsWith("B")) {
        ++counter;
      }
      while (counter < docStartText.length() && docStartText.charAt(counter) == ' ') {
        ++counter;
      }
      // The bounds check makes an opening tag that ends right after the spaces return false
      // instead of throwing.
      return counter < docStartText.length() && docStartText.charAt(counter) == '\'';
    }
    return false;
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.convert.heredoc.nowdoc.to.string.literal");
  }
}
