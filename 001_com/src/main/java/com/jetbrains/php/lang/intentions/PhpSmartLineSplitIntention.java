/*
 * Splits a PHP string literal at the caret into two literals joined by the concatenation operator;
 * for example, 'abcd' with the caret after "ab" becomes 'ab' . 'cd'. getPresentation offers the
 * action only when there is no selection, when the caret is inside plain literal text or at the
 * start of an interpolated part that is not wrapped in braces, and when the caret is not on an
 * opening quote. It is also refused in class field or constant initializers when constant scalar
 * expressions are unsupported. invoke chooses the quote character from the token type, keeps a b/B
 * prefix, inserts the split text at the caret, commits the document and reformats the changed
 * range.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSmartLineSplitIntention extends PsiUpdateModCommandAction<PsiElement> {
  static final char SINGLE_QUOTE = '\'';
  static final char DOUBLE_QUOTE = '\"';

  public PhpSmartLineSplitIntention() {
    super(PsiElement.class);
  }

  @Override
  public @NotNull @IntentionFamilyName String getFamilyName() {
    @IntentionFamilyName
    String title = getTitle();
    return title;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    element = getInnerStringElement(element);//element may be a quote token, so work with the inner string part
    ASTNode node = element.getNode();
    char newQuote;
    // A single-quoted literal token or a closing single quote means the string uses single quotes;
    // anything else is treated as double-quoted.
    if (PhpPsiUtil.isOfType(node, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) ||
        PhpPsiUtil.isOfType(node, PhpTokenTypes.chRSINGLE_QUOTE)) {
      newQuote = SINGLE_QUOTE;
    }
    else {
      newQuote = DOUBLE_QUOTE;
    }
    String binary = "";
    Document document = element.getContainingFile().getFileDocument();
    TextRange range = element.getTextRange();
    int position = context.offset();
    PsiElement outerString = element.getParent();

    // The prefix is repeated on the new second literal, so b"abcd" becomes b"ab" . b"cd".
    if (outerString.getText().startsWith("b")) {
      binary = "b";
    }
    if (outerString.getText().startsWith("B")) {
      binary = "B";
    }
    String toInsert = newQuote + " . " + binary + newQuote;
    // The insertion goes straight into the document at the caret offset, so the PSI is stale until
    // the commit below.
    document.insertString(position, toInsert);
    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(context.project());
    PsiFile file = element.getContainingFile();
    //commit the document content changes in PSI
    psiDocumentManager.commitDocument(document);
    // The end of the range is extended by the inserted length so that the reformat covers the text
    // shifted past the original end.
    CodeStyleManager.getInstance(context.project()).reformatText(file, range.getStartOffset(), range.getEndOffset() + toInsert.length());
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    // The action is offered only with an empty selection.
    if (!context.selection().isEmpty()) {
      return null;
    }
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }

    ASTNode node = element.getNode();
    if (node == null) {
      return null;
    }

    PsiElement innerString = getInnerStringElement(element);

    //don't use intention for class field or constant initializers if constant scalar expressions are not supported
    if (innerString.getNode().getTreeParent() == null ||
        (!PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS.isSupported(context.project()) && isClassField(innerString.getNode()))) {
      return null;
    }

    // A plain literal token qualifies anywhere; any other part qualifies only when the caret is
    // exactly at its start, it is not enclosed in { } interpolation braces, and the element under
    // the caret is not an opening quote.
    boolean available = isStringLiteral(innerString.getNode()) || ((innerString.getNode().getStartOffset() == context.offset()) &&
                                                                   !prevSiblingIsLeftBrace(innerString.getNode()) &&
                                                                   !nextSiblingIsRightBrace(innerString.getNode()) &&
                                                                   !(
                                                                     PhpPsiUtil.isOfType(element, PhpTokenTypes.chLSINGLE_QUOTE) ||
                                                                     PhpPsiUtil.isOfType(element, PhpTokenTypes.chLDOUBLE_QUOTE)));
    return available ? Presentation.of(getFamilyName()) : null;
  }

  /**
   * Walks from the string part to the string and then to its container; the caller has already
   * checked that the first parent exists.
   */
  private static boolean isClassField(ASTNode node) {
    //get the element containing the string expression
    ASTNode parent = node.getTreeParent().getTreeParent();
    if (parent == null) {
      return false;
    }
    return (parent.getElementType() == PhpStubElementTypes.CLASS_FIELD) || (parent.getElementType() == PhpStubElementTypes.CLASS_CONST);
  }

  /**
   * Climbs until the parent is a STRING element, so the result is a direct child of the string; a
   * single-quoted literal token is returned as it is, and with no STRING ancestor the climb stops
   * at the root.
   */
  private static PsiElement getInnerStringElement(PsiElement element) {
    PsiElement innerString = element;
    if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE)) {

      while (innerString.getNode().getTreeParent() != null &&
             innerString.getNode().getTreeParent().getElementType() != PhpElementTypes.STRING) {
        innerString = innerString.getParent();
      }
    }
    return innerString;
  }

  private static boolean isStringLiteral(ASTNode node) {
    return node.getElementType()==PhpTokenTypes.STRING_LITERAL ||
           node.getElementType() == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE;
  }

  private static boolean nextSiblingIsRightBrace(ASTNode node) {
    // Also true when the node itself is a right brace.
    if (node.getElementType() == PhpTokenTypes.chRBRACE) return true;

    ASTNode nextSibling = node.getTreeNext();
    if (nextSibling != null)
      return nextSibling.getElementType() == PhpTokenTypes.chRBRACE;

    return false;
  }

  private static boolean prevSiblingIsLeftBrace(ASTNode node) {
    ASTNode prevSibling = node.getTreePrev();
    if (prevSibling != null)
      return prevSibling.getElementType() == PhpTokenTypes.chLBRACE;

    return false;
  }

  public static @IntentionFamilyName String getTitle() {
    return PhpBundle.message("intention.line.split");
  }
}
