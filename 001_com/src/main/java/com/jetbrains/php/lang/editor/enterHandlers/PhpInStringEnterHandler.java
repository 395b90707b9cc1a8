/*
 * Breaks a PHP string literal in two when Enter is pressed inside it. The current quote is closed,
 * a concatenation operator is added, and the same quote is reopened on the next line, keeping a
 * leading b or B prefix. beforeEnter first finds the node directly under the enclosing STRING node
 * with getOuterStringElement. The ancestor checks, isEscape and the brace checks then rule out
 * places where the split must not happen. The text is inserted only while long lines are wrapped
 * during formatting or when the split-line key is set; otherwise the method returns false.
 */
package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.formatting.LineWrappingUtil;
import com.intellij.ide.DataManager;
import com.intellij.lang.ASTNode;
import com.intellij.lexer.LexerPosition;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.actions.SplitLineAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.lexer.PhpStringLiteralLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInStringEnterHandler extends PhpEnterHandlerBase {
  @Override
  public boolean beforeEnter(@NotNull PsiFile file,
                             @NotNull Editor editor,
                             @NotNull DataContext dataContext,
                             @NotNull Project project,
                             @NotNull Document document,
                             int line, int caret,
                             @NotNull PsiElement elementAt) {
    //we split just inside quotes
    Boolean isSmartEnterData = DataManager.getInstance().loadFromDataContext(dataContext, SplitLineAction.SPLIT_LINE_KEY);
    // A missing value in the data context counts as false.
    boolean isSmartEnter = isSmartEnterData != null && isSmartEnterData;
    ASTNode node;
    if ((node = elementAt.getNode()) == null) {
      return false;
    }

    // Null when no STRING ancestor exists; the guard below then gives up.
    ASTNode outerStringNode = getOuterStringElement(node);

    IElementType nodeType = node.getElementType();

    // Only the first character of the literal's text is checked, so an empty string here means the
    // literal has no prefix.
    String binary = "";
    PsiElement outerString = PhpPsiUtil.getParentOfClass(elementAt, StringLiteralExpression.class);
    if (outerString != null) {
      if (outerString.getText().startsWith("b")) {
        binary = "b";
      }
      if (outerString.getText().startsWith("B")) {
        binary = "B";
      }
    }

    // Only a single-quoted content token or an opening single-quote character gives a single
    // quote; any other token gets a double quote.
    char newQuote = PhpPsiUtil.isOfType(node, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) ||
                    PhpPsiUtil.isOfType(node, PhpTokenTypes.chLSINGLE_QUOTE)
                    ? '\'' : '"';

    // The inserted '.' concatenation is allowed in a class field or constant only when the project
    // supports constant scalar expressions. Static statements and parameter default values are
    // always skipped.
    if (outerStringNode == null || !PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS.isSupported(project) && isClassField(outerStringNode) ||
        isStatic(outerStringNode) || isParamDefaultValue(outerStringNode)) {
      return isSmartEnter;
    }

    // Content is checked for the escapes of its own quote style; splitting in the middle of an
    // escape sequence would break it into two invalid halves.
    if (isEscape(elementAt, caret, nodeType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE)) {
      return isSmartEnter;
    }

    // Double-quoted strings can hold embedded expressions. The split is refused on "{" or "${",
    // when a right brace follows the node, or when the caret is before the end of a non-literal
    // node.
    if (nodeType != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) {
      if (!(canBeSplitRightBraceCase(outerStringNode) && canBeSplitInsideNonLiteral(outerStringNode, caret)) ||
          node.getElementType() == PhpTokenTypes.chLBRACE || node.getElementType() == PhpTokenTypes.DOLLAR_LBRACE)
        return isSmartEnter;

      // The caret sits at the end of the whole string expression, after the closing quote, so
      // there is nothing to split.
      if (caret == outerStringNode.getTreeParent().getTextRange().getEndOffset())
        return isSmartEnter;
    }
    /* split only while wrapping long lines during formatting or on smart enter */
    Boolean isFormatting = DataManager.getInstance().loadFromDataContext(dataContext, LineWrappingUtil.WRAP_LONG_LINE_DURING_FORMATTING_IN_PROGRESS_KEY);
    if (isFormatting != null && isFormatting.equals(Boolean.TRUE) || isSmartEnter) {
      // Example: with 'abc|def' the text becomes 'abc' . followed by a new line holding 'def';
      // b"x|y" becomes "x" . then b"y".
      EditorModificationUtil.insertStringAtCaret(editor, newQuote + " .\n" + binary + newQuote);
      indentLine(project, document, line + 1);
      return true;
    }
    return false;
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    return EnterHandlerDelegate.Result.Stop;
  }

  @Nullable
  private static ASTNode getOuterStringElement(@NotNull ASTNode elementNode) {
    ASTNode outerStringNode = elementNode;
    ASTNode parentNode = outerStringNode.getTreeParent();
    if (elementNode.getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) {
      while (parentNode != null && parentNode.getElementType() != PhpElementTypes.STRING) {
        outerStringNode = parentNode;
        parentNode = outerStringNode.getTreeParent();
      }
    }
    if (parentNode == null) {
      return null;
    }
    return outerStringNode;
  }

  private static boolean isParamDefaultValue(@NotNull ASTNode node) {
    // Searches the ancestors for a PARAMETER_DEFAULT_VALUE node, passing Function.INSTANCEOF as
    // the limit condition.
    return PhpPsiUtil.getParentByCondition(node.getPsi(), element -> PhpPsiUtil.isOfType(element, PhpElementTypes.PARAMETER_DEFAULT_VALUE),
                                           Function.INSTANCEOF) != null;
  }

  private static boolean isStatic(@NotNull ASTNode node) {
    return PhpPsiUtil.getParentByCondition(node.getPsi(), element -> element instanceof PhpStaticStatement) != null;
  }

  private static boolean isClassField(@NotNull ASTNode node) {
    return PhpPsiUtil.getParentByCondition(node.getPsi(), element -> PhpPsiUtil.isOfType(element, PhpStubElementTypes.CLASS_FIELD) ||
                                                                     PhpPsiUtil.isOfType(element, PhpStubElementTypes.CLASS_CONST),
                                           PhpClass.INSTANCEOF) != null;
  }

  /**
   * Returns false when the next sibling is "}", or whitespace then "}". In that case the node is
   * the last part of a braced interpolation.
   */
  private static boolean canBeSplitRightBraceCase(@NotNull ASTNode node) {
    ASTNode next = node.getTreeNext();

    if (next != null) {
      if (siblingIsRightBrace(next)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Literal text can always be split; any other node only when the caret is at or past its end.
   */
  private static boolean canBeSplitInsideNonLiteral(@NotNull ASTNode node, final int caret) {
    if (isStringLiteral(node)) {
      return true;
    }
    if (node.getTextRange().getEndOffset() > caret) {
      return false;
    }
    return true;
  }

  private static boolean isStringLiteral(@NotNull final ASTNode node) {
    final IElementType type = node.getElementType();
    return type == PhpTokenTypes.STRING_LITERAL || type == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE;
  }

  private static boolean siblingIsRightBrace(@NotNull ASTNode sibling) {
    if (sibling.getElementType() == PhpTokenTypes.chRBRACE) return true;
    ASTNode nextSibling = sibling.getTreeNext();
    if (nextSibling != null && sibling.getPsi() instanceof PsiWhiteSpace) {
      return nextSibling.getElementType() == PhpTokenTypes.chRBRACE;
    }
    return false;
  }

  /**
   * Re-lexes the element's text with the escape-aware lexer for its quote style to see whether the
   * caret falls strictly inside an escape token. Example: with a\nb and the caret after the
   * backslash, the escape spans 1–3 and the caret is at 2, so the result is true. With the caret
   * at 3, the escape ends exactly there, so the result is false.
   */
  private static boolean isEscape(PsiElement elementAt, int caret, boolean isSingleLiteral) {
    PhpStringLiteralLexer lexer;
    if (isSingleLiteral) {
      lexer = new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1);
    }
    else {
      lexer = new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL, 2);
    }

    TextRange range = elementAt.getTextRange();

    String text = elementAt.getText();
    lexer.start(text);
    LexerPosition prevPos = lexer.getCurrentPosition();
    LexerPosition currentPos = lexer.getCurrentPosition();

    // Stops at the first token that starts at or after the caret; prevPos then holds the token
    // that starts before it.
    while (currentPos.getOffset() + range.getStartOffset() < caret) {
      lexer.advance();
      prevPos = currentPos;
      currentPos = lexer.getCurrentPosition();
    }

    // If the caret is at the element's start, the loop never runs and this rewinds to the first
    // token.
    lexer.restore(prevPos);

    if (StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(lexer.getTokenType())) {
      return lexer.getTokenEnd() != caret - range.getStartOffset();
    }
    return false;
  }
}
