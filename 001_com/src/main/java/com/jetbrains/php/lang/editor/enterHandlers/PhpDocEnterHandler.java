package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.CommonBundle;
import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocEnterHandler extends PhpEnterHandlerBase {
  @Override
  public boolean beforeEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull DataContext dataContext, @NotNull Project project,
                             @NotNull Document document, int lineNumber, int caret, @NotNull PsiElement elementAt) {
    PhpDocComment docComment = PsiTreeUtil.findElementOfClassAtOffset(file, caret - 1, PhpDocComment.class, false);
    CommentInserter commentInserter = new CommentInserter(project, document, editor, lineNumber);

    if (docComment != null) {
      ASTNode nodeAt = elementAt.getNode();
      if (PhpDocTokenTypes.DOC_COMMENT_END.equals(nodeAt.getElementType()) && elementAt.getTextRange().getEndOffset() == caret) {
        return false;
      }

      PsiElement elementAtParent = elementAt.getParent();
      // The start-of-comment check applies only when the element at the caret is a direct child of
      // the comment, either the opening token itself or the first non-whitespace sibling after it.
      if (docComment == elementAtParent) {
        boolean atStartOfComment;
        if (DOC_COMMENT_START == nodeAt.getElementType()) {
          atStartOfComment = true;
        }
        else {
          PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(elementAt, true);
          atStartOfComment = prev != null && DOC_COMMENT_START == prev.getNode().getElementType();
        }

        boolean autoCompleted = false;
        if (atStartOfComment) {
          PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementAt, true);
          IElementType nextType = PsiUtilCore.getElementType(next);
          // The comment is closed only when nothing meaningful follows the opening token: no
          // sibling at all, ignored text, or a parse error.
          if (next == null || nextType == PhpDocTokenTypes.DOC_IGNORED || next instanceof PsiErrorElement) {
            EditorModificationUtil.insertStringAtCaret(editor, "\n */");
            indentLine(project, document, lineNumber + 1);
            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
            docComment = PsiTreeUtil.findElementOfClassAtOffset(file, caret - 1, PhpDocComment.class, false);

            editor.getCaretModel().moveToOffset(caret);
            autoCompleted = true;
          }
        }

        if (atStartOfComment && autoCompleted && docComment != null) {
          // The target is the element after the comment. A group statement inside a namespace is
          // replaced by its first child. A statement assigning a closure, such as "$f = function
          // () {};", is replaced by the closure's Function, so parameters and return get
          // documented.
          PhpPsiElement target = docComment.getNextPsiSibling();

          PsiElement parent = docComment.getParent();
          if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.NAMESPACE) && PhpPsiUtil.isOfType(target, PhpElementTypes.ANY_GROUP_STATEMENT)) {
            target = target.getFirstPsiChild();
          }

          if (target instanceof Statement) {
            PsiElement child = target.getFirstPsiChild();

            if (child instanceof AssignmentExpression) {
              child = child.getLastChild();

              if (PhpPsiUtil.isOfType(child, PhpElementTypes.CLOSURE)) {
                child = child.getFirstChild();
                if (child instanceof Function) {
                  target = (Function)child;
                }
              }
            }
          }

          insertDocComment(file, docComment, target, commentInserter);
          return true;
        }
      }

      // Enter inside an attribute list, anywhere except directly on the closing parenthesis, gets
      // continuation indentation instead of a plain new line.
      if (elementAtParent != null && elementAtParent.getNode().getElementType() == PhpDocElementTypes.phpDocAttributeList &&
          nodeAt.getElementType() != PhpDocTokenTypes.DOC_RPAREN) {
        adjustWithinAttributeList(file, editor, project, document, lineNumber, caret, elementAt);
        return true;
      }

      int lineStart = document.getLineStartOffset(lineNumber);
      int lineEnd = document.getLineEndOffset(lineNumber);
      String restString = editor.getDocument().getCharsSequence().subSequence(caret, lineEnd).toString();

      if (!restString.startsWith("*") && !restString.startsWith("/")) {
        commentInserter.insertLine("", restString.startsWith(" ") ? "*" : "* ");

        if (restString.trim().endsWith("*/")) {
          CaretModel model = editor.getCaretModel();
          int caretOffset = model.getOffset();
          int newLineEnd = document.getLineEndOffset(commentInserter.getCurrentLine());
          model.moveToOffset(newLineEnd - (restString.length() - restString.lastIndexOf("*/")));
          commentInserter.insertLine("", "");
          model.moveToOffset(caretOffset);
        }

        commentInserter.commitChanges();
        PhpCodeStyleSettings phpCodeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
        // When the line was split, both resulting lines are reformatted. When Enter was pressed at
        // the end of the line, the caret is instead padded to line up under the previous tag's
        // value.
        if (phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS) {
          if (caret < lineEnd) {
            commentInserter.commitChanges();
            int newLineEnd = document.getLineEndOffset(commentInserter.getCurrentLine());
            CodeStyleManager.getInstance(project).reformatText(file, lineStart, newLineEnd);
          }
          else {
            alignCaretWithComment(file, editor, caret);
          }
        }

        // Leading blanks of the carried-over text are skipped so the caret lands on its first real
        // character.
        if (caret < lineEnd) {
          moveCaretToNonWhitespace(editor);
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Breaks the line inside a tag's parenthesised attribute list. Normally the new line gets "* "
   * plus one indent unit. When the caret sits just before ")" on the same line, it gets only "* ",
   * so the parenthesis is not indented.
   */
  private static void adjustWithinAttributeList(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Project project,
                                                @NotNull Document document, int lineNumber, int offset,
                                                @NotNull PsiElement elementAt) {
    boolean isParenthesisLine = false;
    boolean isNewLineBeforeParenthesis = false;
    if (elementAt instanceof PsiWhiteSpace) {
      PsiElement next = elementAt.getNextSibling();
      if (next != null && (next.getNode().getElementType() == PhpDocTokenTypes.DOC_IGNORED && next.textMatches(")")
          || next.getNode().getElementType() == PhpDocTokenTypes.DOC_RPAREN)) {
        isParenthesisLine = true;
        // If the whitespace before ")" already holds a line break, no newline is prepended.
        // Instead "* " plus indent is inserted, followed by "\n* ", which keeps the parenthesis on
        // a line of its own.
        isNewLineBeforeParenthesis = elementAt.textContains('\n');
      }
    }

    CommonCodeStyleSettings.IndentOptions indentOptions =
      CodeStyle.getLanguageSettings(file, PhpLanguage.INSTANCE).getIndentOptions();
    assert indentOptions != null;

    String indentString = "* " + (isParenthesisLine && !isNewLineBeforeParenthesis ? "" : StringUtil.repeatSymbol(' ', indentOptions.INDENT_SIZE));
    int lineStart = document.getLineStartOffset(lineNumber);
    if (!isNewLineBeforeParenthesis) {
      indentString = "\n" + indentString;
      lineStart = document.getLineStartOffset(lineNumber + 1);
    }

    document.insertString(offset, indentString);
    if (isNewLineBeforeParenthesis) {
      document.insertString(offset + indentString.length(), "\n* ");
    }

    editor.getCaretModel().moveToOffset(offset + indentString.length());
    // The next line's offset is taken before the commit, and the indent of both affected lines is
    // then adjusted on the committed document.
    int nextLineOffset = document.getLineStartOffset(lineNumber + 1);
    PsiDocumentManager.getInstance(project).commitDocument(document);

    CodeStyleManager.getInstance(project).adjustLineIndent(document, lineStart);
    CodeStyleManager.getInstance(project).adjustLineIndent(document, nextLineOffset);
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    return EnterHandlerDelegate.Result.Stop;
  }

  /**
   * Fills a just-closed comment with a generated body. Without a target, or while indexes are
   * unavailable, it inserts a single continuation line instead.
   */
  private static void insertDocComment(@NotNull PsiFile file, @NotNull PhpDocComment docComment, PsiElement target,
                                       CommentInserter commentInserter) {
    Project project = commentInserter.getProject();
    Editor editor = commentInserter.getEditor();
    if (target == null || !isDocCommentGenerationAvailable(project, editor)) {
      commentInserter.insertLine("", " ", false, true, "*");
      commentInserter.commitChanges();
      return;
    }

    // The range marker follows the comment's bounds through the line insertions, so formatting and
    // the caret-marker search below see updated offsets.
    RangeMarker originalRange = editor.getDocument().createRangeMarker(docComment.getTextRange());

    PhpDocComment newComment = PhpDocCommentGenerator.constructDocComment(project, target, true);
    assert newComment != null;
    String docText = getDocCommentContent(newComment);

    String[] lines = docText.split("\n");
    boolean isLastLineEmpty = false;
    for (String line : lines) {
      // The flag ends up describing only the final generated line: true when it is a bare "*".
      isLastLineEmpty = "*".equals(line.trim());
      commentInserter.insertLine("", line, false, false, "");
    }

    commentInserter.commitChanges();

    formatAddedComment(project, file, originalRange.getStartOffset(), originalRange.getEndOffset());

    // If no caret marker was found in the comment, and the last line is empty or the target is a
    // class field, a space is added after the caret so typing starts after "* ".
    if (!PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, originalRange.getTextRange()) &&
        (isLastLineEmpty || PhpPsiUtil.isOfType(target, PhpElementTypes.CLASS_FIELDS))) {
      int currOffset = editor.getCaretModel().getOffset();
      editor.getDocument().insertString(currOffset, " ");
      editor.getCaretModel().moveToOffset(currOffset + 1);
    }

    originalRange.dispose();
  }

  /**
   * In dumb mode generation is refused, and the error is shown later on the UI thread. A dialog is
   * used when the editor component has no root pane, otherwise an editor hint.
   */
  private static boolean isDocCommentGenerationAvailable(@NotNull Project project, @NotNull Editor editor) {
    if (DumbService.getInstance(project).isDumb()) {
      String message = PhpBundle.message("actions.generate.php.doc.is.not.available");
      ApplicationManager.getApplication().invokeLater(() -> {
        if (editor.getComponent().getRootPane() == null) {
          Messages.showMessageDialog(project, message, CommonBundle.getErrorTitle(), Messages.getErrorIcon());
        }
        else {
          HintManager.getInstance().showErrorHint(editor, message);
        }
      });
      return false;
    }
    return true;
  }

  @NotNull
  private static String getDocCommentContent(@NotNull PhpDocComment docComment) {
    StringBuilder docText = new StringBuilder();
    for (PsiElement child = docComment.getFirstChild(); child != null; child = child.getNextSibling()) {
      IElementType childType = child.getNode().getElementType();
      if (childType == PhpDocTokenTypes.DOC_COMMENT_START || childType == PhpDocTokenTypes.DOC_COMMENT_END) continue;
      docText.append(child.getText());
    }

    return docText.toString().trim();
  }

  /**
   * Blank lines are forced to be kept during the reformat so that empty lines in the generated
   * comment survive, and the user's setting is restored afterwards.
   */
  private static void formatAddedComment(Project project, PsiFile file, int startOffset, int endOffset) {
    PhpCodeStyleSettings phpCodeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
    boolean keepBlankLines = phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES;
    phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = true;
    CodeStyleManager.getInstance(project).reformatRange(file, startOffset, endOffset, true);
    phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = keepBlankLines;
  }

  private static void alignCaretWithComment(PsiFile file, Editor editor, int caret) {
    PsiElement element = file.findElementAt(caret);
    assert element != null : "Can't find an element at " + caret;
    ASTNode valueNode = getPhpDocValueNode(element.getNode());
    if (valueNode != null) {
      int caretAdvance = 0;
      for (ASTNode prev = valueNode.getTreePrev(); prev != null; prev = prev.getTreePrev()) {
        if (prev.getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK) break;
        if (prev.getPsi() instanceof PsiWhiteSpace && prev.textContains('\n')) break;
        caretAdvance += prev.getTextLength();
      }

      if (caretAdvance > 0) {
        EditorModificationUtil.insertStringAtCaret(editor, StringUtil.repeat(" ", caretAdvance));
      }
    }
  }

  @Nullable
  private static ASTNode getPhpDocValueNode(@NotNull ASTNode docNode) {
    ASTNode currNode;
    for (currNode = docNode; currNode != null; currNode = currNode.getTreeParent()) {
      ASTNode parent = currNode.getTreeParent();
      if (parent != null && parent.getPsi() instanceof PhpDocComment) {
        break;
      }
    }
    assert currNode != null : "The specified node " + docNode.getTextRange() + " is not within PhpDoc";

    for (; currNode != null; currNode = currNode.getTreePrev()) {
      if (PhpDocUtil.isSimpleTag(currNode.getPsi())) {
        currNode = currNode.getLastChildNode();
        return currNode != null && currNode.getElementType() == PhpDocElementTypes.phpDocTagValue ? currNode : null;
      }
    }

    return null;
  }

  /**
   * Moves the caret right past spaces and tabs. If only blanks remain before the line end, the
   * caret stays where it is.
   */
  private static void moveCaretToNonWhitespace(Editor editor) {
    Document document = editor.getDocument();
    int caretOffset = editor.getCaretModel().getOffset();
    int lineEnd = editor.getDocument().getLineEndOffset(document.getLineNumber(caretOffset));
    CharSequence stringAfter = document.getCharsSequence().subSequence(caretOffset, lineEnd);

    for (int i = 0; i < stringAfter.length(); i++) {
      char c = stringAfter.charAt(i);
      if (c != ' ' && c != '\t') {
        editor.getCaretModel().moveCaretRelatively(i, 0, false, false, false);
        break;
      }
    }
  }
}
