/*
 * Handles typed characters in the PHP editor: it decides when to pop up completion or member
 * lookup, completes one-line doc comments, moves the caret past closing parens, and suppresses
 * immediate painting after a full open tag. Most hooks read the caret offset and document text
 * first and only then consult PSI or highlighter tokens. Several checks run twice, once when the
 * key is typed and again later inside the auto-popup condition lambda, when the character has been
 * inserted and the PSI reflects it. Settings come from PhpSmartKeysConfiguration on each call.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtilEx;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.xml.util.HtmlUtil;
import com.jetbrains.php.codeInsight.regexp.PhpRegexpParserDefinition;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.editor.BasicPhpTypedHandler;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTypedHandler extends BasicPhpTypedHandler {
  @Override
  protected void showMemberLookUp(@NotNull Project project, @NotNull Editor editor) {
    AutoPopupController.getInstance(project).autoPopupMemberLookup(
      editor,
      file -> {
        int offset = editor.getCaretModel().getOffset();
        PsiElement lastElement = file.findElementAt(offset - 1);

        // The condition runs after the character is inserted, so offset - 1 is the typed
        // character's element; it must sit directly in a parameter list and have an identifier
        // among its earlier siblings.
        return lastElement != null &&
               lastElement.getParent() instanceof ParameterList &&
               PhpPsiUtil.getPrevSiblingByCondition(lastElement, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.IDENTIFIER)) != null;
      });
  }

  @Override
  protected boolean isOpenTagStringInsideXmlTag(char c, @NotNull Editor editor, @NotNull PsiFile file, final int offset) {
    // True only when '?' follows '<' to form "<?" and the HTML tree puts the offset inside a tag;
    // offset > 0 guards the charAt.
    return c == '?' && offset > 0 && editor.getDocument().getCharsSequence().charAt(offset - 1) == '<' && insideXmlTag(file, offset);
  }

  @Override
  protected void tryToMoveSemicolon(PsiFile file, Editor editor) {
    if (PhpSmartKeysConfiguration.getInstance().isAutoInsertSemicolonAfterFunctionCall()) {
      tryMoveCaretAfterFunctionCallRParen(file, editor);
    }
  }

  @Override
  protected boolean isAutoInsertFullPhpOpenTag() {
    return PhpSmartKeysConfiguration.getInstance().isAutoInsertFullPhpOpenTag();
  }

  @Override
  protected boolean isInsertClosingHtmlTagInPhpDoc() {
    PhpSmartKeysConfiguration configuration = PhpSmartKeysConfiguration.getInstance();
    return configuration.isInsertClosingHtmlTagInPhpDoc();
  }

  @Override
  protected boolean isSingleHtmlTag(@NotNull String tagName) {
    return HtmlUtil.isSingleHtmlTag(tagName, false);
  }

  @Override
  protected void showCompletion(Editor editor) {
    PhpCompletionUtil.showCompletion(editor);
  }

  @Override
  protected Result tryToAddOneLineDocComment(Editor editor, int offset, PsiFile file, Project project) {
    if (offset > 4 && "/** ".equals(editor.getDocument().getCharsSequence().subSequence(offset - 4, offset).toString())) {
      PhpDocComment comment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);

      if (comment != null && isCompleteDocComment(comment)) {
        return Result.STOP;
      }

      PsiComment cStyleComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PsiComment.class, false);

      if (cStyleComment == null || cStyleComment.getTokenType() != PhpTokenTypes.C_STYLE_COMMENT) {
        EditorModificationUtilEx.insertStringAtCaret(editor, " */");
        editor.getCaretModel().moveCaretRelatively(-3, 0, false, false, false);

        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      }

      // Re-read because the insertion above changes the caret.
      offset = editor.getCaretModel().getOffset();
      PhpDocComment docComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);

      // The element after the doc comment is what the @var text is generated for.
      PhpPsiElement target = docComment != null ? docComment.getNextPsiSibling() : null;

      String typeTag = "@var";

      String varDoc = PhpCodeUtil.getVarDocComment(target, project, typeTag);

      if (varDoc != null) {
        EditorModificationUtilEx.insertStringAtCaret(editor, varDoc);
        // By default the caret lands just past "@var " (4 + 1 = 5 characters after offset); a
        // foreach text starting with a newline uses 8 instead.
        int additionalOffset = typeTag.length() + 1;

        if (target instanceof ForeachStatement && varDoc.startsWith("\n")) {
          additionalOffset = 8;
        }

        if (target instanceof Statement) {
          editor.getCaretModel().moveToOffset(offset + additionalOffset);
        }
        else {
          // For non-statements the caret stays at the end of the inserted text and a space follows
          // it.
          EditorModificationUtilEx.insertStringAtCaret(editor, " ");
        }

        // The foreach text can span lines, so the document is committed and the gap between
        // comment and loop is reformatted, but only when the loop starts after the caret.
        if (target instanceof ForeachStatement) {
          PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);

          psiDocumentManager.commitDocument(editor.getDocument());

          if (offset < target.getTextOffset()) {
            CodeStyleManager.getInstance(project).reformatRange(file, offset, target.getTextOffset());
          }
        }
      }
    }

    return Result.CONTINUE;
  }

  @Override
  protected boolean isDocComment(PsiElement element) {
    return element instanceof PhpDocComment;
  }

  /**
   * Scans highlighter tokens from the caret to the line end and allows only ')' and whitespace,
   * recording the end of the last ')'. For "foo(bar(|))" that is the end of the second ')'; any
   * other token aborts.
   */
  private static void tryMoveCaretAfterFunctionCallRParen(@NotNull PsiFile file, @NotNull Editor editor) {
    int caretOffset = editor.getCaretModel().getOffset();
    HighlighterIterator it = editor.getHighlighter().createIterator(caretOffset);

    int afterLastParenOffset = -1;

    while (!it.atEnd() && !isAtLineEnd(it)) {
      if (it.getTokenType() == PhpTokenTypes.chRPAREN) {
        afterLastParenOffset = it.getEnd();
      }
      else if (it.getTokenType() != PhpTokenTypes.WHITE_SPACE) {
        return;
      }

      it.advance();
    }

    // Requires at least one ')' ending at or after the caret.
    if (afterLastParenOffset >= 0 && afterLastParenOffset >= caretOffset) {
      PsiElement element = file.findElementAt(caretOffset);

      Statement statement = PhpPsiUtil.getParentOfClass(element, Statement.class);
      FunctionReference functionCall = (FunctionReference)PhpPsiUtil
        .getParentByCondition(element, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
      Function anonymousFunction = (Function)PhpPsiUtil.getParentByCondition(element, Function.INSTANCEOF, Statement.INSTANCEOF);

      // Only a plain statement that is inside a function call and not inside a closure qualifies.
      if (!PhpPsiUtil.isOfType(statement, PhpElementTypes.STATEMENT) || functionCall == null || anonymousFunction != null) {
        return;
      }

      // An error element as the statement's deepest last leaf is taken to mean the statement is
      // unterminated; the caret then moves to the statement end when that end is right after the
      // last ')' or at the token where the scan stopped.
      if (PsiTreeUtil.getDeepestLast(statement) instanceof PsiErrorElement) {
        int endOffset = statement.getTextRange().getEndOffset();

        // in case of <expr>; RBRACE
        if (endOffset == afterLastParenOffset || endOffset == it.getStart()) {
          editor.getCaretModel().moveToOffset(endOffset);
        }
      }
    }
  }

  private static boolean isAtLineEnd(@NotNull HighlighterIterator it) {
    // Whitespace without a line break does not end the scan.
    return it.getTokenType() == PhpTokenTypes.WHITE_SPACE &&
           CharArrayUtil.containLineBreaks(it.getDocument().getImmutableCharSequence().subSequence(it.getStart(), it.getEnd()));
  }

  private static boolean redundantCharAfterOpenTag(@NotNull Editor editor, char c, @Nullable PsiFile file) {
    // 'p' or 'h' typed right after a complete "<?php" tag is treated as redundant.
    return (c == 'p' || c == 'h') && findFullPhpTagAtOffset(file, editor.getCaretModel().getOffset()) != null;
  }

  @Nullable
  public static PsiElement findFullPhpTagAtOffset(@Nullable PsiFile file, int offset) {
    if (offset <= 0 || file == null) {
      return null;
    }

    PsiElement openTagAt = file.findElementAt(offset - 1);
    // Only an opening-tag token exactly five characters long counts as a full tag.
    return PhpPsiUtil.isOfType(openTagAt, PhpTokenTypes.PHP_OPENING_TAG) && openTagAt.getTextLength() == 5 ? openTagAt : null;
  }

  @Override
  public boolean isImmediatePaintingEnabled(@NotNull Editor editor, char c, @NotNull DataContext context) {
    return !redundantCharAfterOpenTag(editor, c, CommonDataKeys.PSI_FILE.getData(context));
  }

  @Override
  protected boolean isGroupStatement(@Nullable PsiElement parent) {
    return parent instanceof GroupStatement;
  }

  @NotNull
  @Override
  public Result checkAutoPopup(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    // Non-PHP files are ignored, except for a backslash in a PHP regexp file.
    if (!(psiFile instanceof PhpFile) && !(c == '\\' && psiFile.getFileElementType() == PhpRegexpParserDefinition.PHP_REGEXP_FILE_TYPE)) {
      return Result.CONTINUE;
    }

    if (c == '$' || c == '\\') {
      PhpCompletionUtil.showCompletion(editor);
    }
    else if (c == '>') {
      int offset = editor.getCaretModel().getOffset();
      CharSequence text = editor.getDocument().getCharsSequence();

      // && binds tighter than ||, so each bound check guards its own charAt; completion opens when
      // either of the two previous characters is '-'.
      if (offset >= 1 && text.charAt(offset - 1) == '-' || offset >= 2 && text.charAt(offset - 2) == '-') {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (c == ':') {
      int offset = editor.getCaretModel().getOffset();
      // "::" static access.
      if (offset >= 1 && editor.getDocument().getCharsSequence().charAt(offset - 1) == ':') {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (c == ' ') {
      int offset = editor.getCaretModel().getOffset();
      // Fires on a space after "new". The char before "new" must not start an identifier, so
      // "renew " does not trigger it; offset > 3 keeps offset - 4 valid.
      if (offset > 3 && "new".equals(editor.getDocument().getCharsSequence().subSequence(offset - 3, offset).toString())) {
        if (!Character.isJavaIdentifierStart(editor.getDocument().getCharsSequence().charAt(offset - 4))) {
          PhpCompletionUtil.showCompletion(editor);
        }
      }
    }
    else if (c == '(') {
      // '(' returns before the version-compare check below.
      return Result.CONTINUE;
    }

    // DEFAULT is returned only when the version-compare popup was scheduled.
    if (scheduleCompletionForVersionCompareOperatorStart(c, project, editor, psiFile)) return Result.DEFAULT;

    return Result.CONTINUE;
  }

  /**
   * An operator character typed right after an opening quote of a string literal schedules a
   * member lookup; whether it really shows is decided later by
   * isOperatorArgumentOfVersionCompareCall.
   */
  private static boolean scheduleCompletionForVersionCompareOperatorStart(char c, Project project, Editor editor, PsiFile file) {
    if (c == '!' || c=='<' || c=='>' || c=='=') {
      int offset = editor.getCaretModel().getOffset();
      if (offset > 1) {
        char openQuote = editor.getDocument().getCharsSequence().charAt(offset - 1);
        if (openQuote == '"' || openQuote == '\'') {
          PsiElement leaf = file.findElementAt(offset - 1);
          PsiElement stringLiteral = leaf != null? leaf.getParent():null;
          if (stringLiteral instanceof StringLiteralExpression) {
            AutoPopupController.getInstance(project).autoPopupMemberLookup(
              editor,
              f -> isOperatorArgumentOfVersionCompareCall(offset, f));
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * True when the literal at offset - 1 is the third argument (index 2) of a version_compare call,
   * as in version_compare($a, $b, '<').
   */
  private static boolean isOperatorArgumentOfVersionCompareCall(int offset, PsiFile f) {
    PsiElement leaf = f.findElementAt(offset - 1);
    PsiElement stringLiteral = leaf != null ? leaf.getParent() : null;
    if (stringLiteral instanceof StringLiteralExpression && stringLiteral.getParent() instanceof ParameterList) {
      PsiElement functionCall = stringLiteral.getParent().getParent();
      return functionCall instanceof FunctionReference &&
             PhpLangUtil.equalsFunctionNames(((FunctionReference)functionCall).getName(), "version_compare") &&
             ((FunctionReference)functionCall).getParameter(2) == stringLiteral;
    }
    return false;
  }

  private static boolean insideXmlTag(@NotNull PsiFile file, int offset) {
    // Uses the HTML tree of the file's view provider, so PHP code inside markup is matched against
    // the enclosing HTML tags.
    PsiElement elementAt = file.getViewProvider().findElementAt(offset, HTMLLanguage.INSTANCE);
    return elementAt != null && PhpPsiUtil.getParentOfClass(elementAt, XmlTag.class) != null;
  }
}
