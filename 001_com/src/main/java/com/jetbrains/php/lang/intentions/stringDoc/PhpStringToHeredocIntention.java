/*
 * Turns the single- or double-quoted PHP string at the caret into a nowdoc or heredoc by editing
 * the editor document directly. isAvailable works out from the caret token which form applies and
 * sets the matching text. invoke asks for a tag name through the heredoc rename dialog, skipped
 * when headless, then unescapes the body and builds the tag block. It moves a following semicolon
 * up against the closing tag, replaces the string and commits the document. The chosen name stays
 * in myTagName and is offered as the default the next time invoke runs on the same instance.
 */
package com.jetbrains.php.lang.intentions.stringDoc;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.intentions.strings.PhpExtractSelectedStringPartAsFormatFunctionArgumentIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.rename.PhpHeredocRenameHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpStringToHeredocIntention extends PsiElementBaseIntentionAction {
  private static final String SINGLE_QUOTE = "'";
  public static final String SLASH = "\\";

  public static final String DOUBLE_QUOTE = "\"";
  public static final String HEREDOC_BEGIN = "<<<";

  /**
   * Tag used as is in headless runs; after a dialog it holds the last answer, which may be null.
   */
  private String myTagName = "EOF";

  @Nullable
  static PsiElement hasSemicolon(PsiElement expression) {
    PsiFile file = expression.getContainingFile();

    final int nextElementOffset = expression.getTextRange().getEndOffset();
    PsiElement nextElement = PsiUtilCore.getElementAtOffset(file, nextElementOffset);
    if (nextElement instanceof PsiWhiteSpace) {
      final int end = nextElement.getTextRange().getEndOffset();
      nextElement = PsiUtilCore.getElementAtOffset(file, end);
    }
    if (PhpPsiUtil.isOfType(nextElement, PhpTokenTypes.opSEMICOLON)) {
      return nextElement;
    }
    return null;
  }

  public void invoke(@NotNull final Project project, final Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final ASTNode node = element.getNode();

    // With the caret on the closing single quote, step back to the content token so the
    // single-quote checks below see the string body; a closing double quote needs no step, since
    // the double-quote check looks at the expression's first child.
    if (PhpPsiUtil.isOfType(node, PhpTokenTypes.chRSINGLE_QUOTE)) {
      element = element.getPrevSibling();
    }
    boolean isSingleQuoted = PhpPsiUtil.isOfType(element, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, PhpTokenTypes.chLSINGLE_QUOTE);
    PsiElement stringExpression = getStringExpression(element);
    boolean doubleQuoted = PhpPsiUtil.isOfType(element, PhpTokenTypes.STRING_LITERAL) ||
                           stringLiteral(element, PhpTokenTypes.STRING_LITERAL, stringExpression);

    if (isSingleQuoted || doubleQuoted) {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        myTagName = getName(project, myTagName, stringExpression, doubleQuoted);
      }
      // A null name from getName ends the action without any edit.
      if (myTagName != null && stringExpression != null) {
        String text = stringExpression.getText();
        PsiElement firstChild = stringExpression.getFirstChild();
        if(firstChild == null) {
          return;
        }
        // The first child is the opening quote together with any b/B prefix, so its length is what
        // is cut from the front, and the last character is the closing quote. Example: b'it\'s'
        // has a first child of length 2, giving body it\'s, unescaped to it's.
        int lengthOfFirstQuote = firstChild.getTextLength();
        String binary = "";
        String firstChildText = firstChild.getText();
        if (firstChildText.startsWith("b") || firstChildText.startsWith("B")) {
          binary = firstChildText.substring(0,1);
        }
        String cutted = text.substring(lengthOfFirstQuote, text.length() - 1);
        cutted = unescapeSymbols(cutted, isSingleQuoted);
        // Nowdoc tags are written in single quotes, after unwrapping a double-quoted name from the
        // dialog; the closing line always uses the bare name. Example: heredoc name "EOT" gives
        // <<<"EOT", the body, then EOT; an empty body puts the closing tag on the very next line.
        String docChar = isSingleQuoted ? SINGLE_QUOTE : "";
        String name = isSingleQuoted ? cutQuotes(myTagName) : myTagName;
        int length = cutted.length();
        StringBuilder docText =
          new StringBuilder().append(binary).append(HEREDOC_BEGIN).append(docChar).append(name).append(docChar).append("\n").append(
            length > 0 ? cutted + "\n" : "").append(cutQuotes(name));

        final PsiFile file = element.getContainingFile();
        final PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
        final Document doc = editor.getDocument();
        // Both offsets are taken before any edit; the semicolon edit lies after expressionEnd, so
        // doing it first keeps them valid for the later replacement.
        final int expressionTextOffset = stringExpression.getTextOffset();
        final int expressionEnd = expressionTextOffset + stringExpression.getTextLength();
        PsiElement semicolon = hasSemicolon(stringExpression);
        if (semicolon != null) {
          // Everything between the string's end and the semicolon is replaced by ";" so the
          // semicolon sits directly after the closing tag.
          StringBuilder toReplace = new StringBuilder().append(";");
          final PsiElement thisStatement = PhpPsiUtil.getParentOfClass(element, Statement.class);

          if (thisStatement != null) {
            final PsiElement nextStatement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(thisStatement, true);
            final int semicolonLineNumber = doc.getLineNumber(semicolon.getTextOffset());
            // A newline follows the semicolon when it is on the document's last line, when the
            // next statement starts on the same line, or when this statement's text goes on past
            // the semicolon.
            if (semicolonLineNumber == doc.getLineCount() - 1 || (nextStatement != null
                                          && semicolonLineNumber == doc.getLineNumber(nextStatement.getTextOffset())) ||
                thisStatement.getTextRange().getEndOffset() >  semicolon.getTextOffset() + 1) {
               toReplace.append("\n");
            }
          }
          // If the file cannot be made writable the action stops before touching the document.
          if (!FileModificationService.getInstance().prepareFileForWrite(element.getContainingFile())) return;
          ApplicationManager.getApplication().runWriteAction(() -> doc.replaceString(expressionEnd, semicolon.getTextOffset() + 1, toReplace));
        } else {
          // Without a semicolon the closing tag still gets a line break after it.
          docText.append("\n");
        }

        if (!FileModificationService.getInstance().prepareFileForWrite(element.getContainingFile())) return;
        ApplicationManager.getApplication().runWriteAction(() -> doc.replaceString(expressionTextOffset, expressionEnd, docText));
        // Commit so the PSI tree matches the edited document.
        manager.commitDocument(doc);
      }
    }
  }

  @NotNull
  public static String cutQuotes(@NotNull String name) {
    if (PhpNameUtil.isPhpIdentifierInDoubleQuotes(name)) {
      name = name.substring(1, name.length() - 1);
    }
    return name;
  }

  @NotNull
  private static String unescapeSymbols(@NotNull String arg, boolean isSingleQuoted) {
    if (isSingleQuoted) {
      arg = arg.replace("\\'", "'");
      arg = arg.replace("\\\\", "\\");
    }
    else {
      arg = arg.replace("\\\"", "\"");
    }
    return arg;
  }

  @Nullable
  public String getName(@NotNull Project project,
                        @Nullable @NlsSafe String name,
                        @Nullable PsiElement expression,
                        boolean doubleQuotes) {
    // The dialog is prefilled with name and told whether a heredoc (double quotes) is being made;
    // a null result is passed back to invoke unchanged.
    return PhpHeredocRenameHandler.getNameFromDialog(project, PhpBundle.message("dialog.title.enter.tag.name"), expression, name, doubleQuotes, true);
  }

  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;
    ASTNode node = element.getNode();

    if (PhpPsiUtil.isOfType(node, PhpTokenTypes.chRSINGLE_QUOTE) || PhpPsiUtil.isOfType(node, PhpTokenTypes.chRDOUBLE_QUOTE)) {
      element = element.getPrevSibling();
    }
    if (node != null) {
      StringLiteralExpression stringLiteral = getStringExpression(element);
      // When the selected part of the string yields a format-string parameter for the
      // extract-as-format-argument intention, this action stays unavailable.
      if (PhpExtractSelectedStringPartAsFormatFunctionArgumentIntention.getSelectedFormatStringParameter(project, stringLiteral) != null) return false;
      // The single-quote check comes first because stringLiteral accepts an opening single quote
      // whatever type is requested.
      if (stringLiteral(element, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, stringLiteral)) {
        setText(PhpBundle.message("intention.name.convert.string.literal.to.nowdoc"));
        return true;
      }
      if (stringLiteral(element, PhpTokenTypes.STRING_LITERAL, stringLiteral)) {
        setText(PhpBundle.message("intention.name.convert.string.literal.to.heredoc"));
        return true;
      }
    }
    return false;
  }

  /**
   * True when element has the given type or is an opening single quote, or when STRING_LITERAL is
   * requested and the enclosing expression starts with an opening double quote; the last case
   * covers a caret on any part of a double-quoted string, such as an interpolated variable.
   */
  private static boolean stringLiteral(@Nullable final PsiElement element, @NotNull final IElementType elementType, @Nullable PsiElement stringExpression) {
    if (element != null) {
      boolean complexDoubleQuoteString = stringExpression != null &&
                            stringExpression.getNode().getFirstChildNode().getElementType() == PhpTokenTypes.chLDOUBLE_QUOTE &&
                            elementType == PhpTokenTypes.STRING_LITERAL;
      if (PhpPsiUtil.isOfType(element, elementType, PhpTokenTypes.chLSINGLE_QUOTE) || complexDoubleQuoteString) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  private static StringLiteralExpression getStringExpression(@Nullable PsiElement element) {
    return PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.convert.string.literal.to.heredoc.nowdoc");
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
