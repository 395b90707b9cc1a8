/*
 * Runs Smart Enter for PHP files. It finds the statement around the caret and inserts the missing
 * text that `PhpComplementorFactory` complementors produce for it. It then reformats the changed
 * range and either puts the caret on the first parse error or opens a new line inside the
 * completed block. `process` may first strip a lone `)` through `removeFunctionParenthesis`, then
 * completes the statement through `completeStatement` and `appendAndAdvance`, and finally its
 * enclosing `Statement` through `completeParentStatement`. Every document edit is followed by a
 * commit so that later PSI lookups see the new text, because earlier elements may no longer match
 * the document after an edit.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.codeInsight.editorActions.smartEnter.SmartEnterProcessor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSmartEnterProcessor extends SmartEnterProcessor {

  private static final Logger LOG = Logger.getInstance(PhpSmartEnterProcessor.class);

  @Override
  public boolean process(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    if (!(psiFile instanceof PhpFile)) {
      return false;
    }

    //if offset points right to the space after statement, fix offset to the last char of the statement
    int offset = editor.getCaretModel().getOffset() - 1;

    FileViewProvider viewProvider = psiFile.getViewProvider();
    // Asking for the PHP tree keeps the lookup inside PHP code when the file mixes languages; the
    // offset is one left of the caret, so the element ending at the caret is found.
    PsiElement currElement = viewProvider.findElementAt(offset, PhpLanguage.INSTANCE);

    // This may delete a `)` from the document, so its result replaces the element found above.
    currElement = removeFunctionParenthesis(viewProvider, project, editor, currElement);

    // A caret after trailing space, as in `foo() |`, is moved back onto the last real token of the
    // statement.
    if (currElement instanceof PsiWhiteSpace) {
      currElement = PsiTreeUtil.prevLeaf(currElement);
    }

    // The empty-bodied loop climbs parents until `isStatement` accepts one, leaving null if it
    // reaches past the root.
    PsiElement statement;
    for (statement = currElement;
         statement != null && !PhpComplementorFactory.isStatement(statement);
         statement = statement.getParent()) {
    }

    if (statement == null) {
      return false;
    }

    boolean result = completeStatement(psiFile, editor, statement);
    // The non-short-circuit `|=` makes the parent statement get completed even when the statement
    // itself already changed.
    result |= completeParentStatement(psiFile, statement, editor);
    return result;
  }

  /**
   * Completes the nearest enclosing `Statement` only when its last child does not end in a parse
   * error; an empty complement counts as no change, and the marker is disposed at once because
   * only the insertion is needed here.
   */
  private static boolean completeParentStatement(@NotNull PsiFile psiFile, @NotNull PsiElement element, @NotNull Editor editor) {
    Statement parentStatement = PhpPsiUtil.getParentOfClass(element, Statement.class);
    if (parentStatement != null && isLastChildCompleted(parentStatement)) {
      PhpComplementor complementor = PhpComplementorFactory.getComplementor(parentStatement);
      if (complementor != null) {
        String complement = complementor.getComplement(parentStatement);
        if (complement.isEmpty()) {
          return false;
        }

        RangeMarker marker = appendAndReformat(psiFile, parentStatement, complement, editor);
        marker.dispose();
        // The containing file is re-read from `element`, and `moveToError` does nothing if that is
        // null.
        moveToError(parentStatement, editor, element.getContainingFile());

        return true;
      }
    }

    return false;
  }

  /**
   * A missing or leaf last child counts as complete; otherwise the deepest last leaf of that child
   * decides, and an error element there means incomplete.
   */
  private static boolean isLastChildCompleted(@NotNull PsiElement element) {
    PsiElement child = element.getLastChild();

    if (child == null) {
      return true;
    }

    if (child.getFirstChild() == null) {
      //is leaf
      return true;
    }

    return !(PsiTreeUtil.getDeepestLast(child) instanceof PsiErrorElement );
  }

  /**
   * Deletes the `)` of a function call or `new` expression whose parameter list is empty. This
   * happens only when the `)` is not followed by a line break, is not the last thing before `;` or
   * `?>`, and the call does not end in a semicolon; otherwise the element is returned unchanged.
   */
  @Nullable
  private static PsiElement removeFunctionParenthesis(@NotNull FileViewProvider viewProvider,
                                                      @NotNull Project project,
                                                      @NotNull Editor editor,
                                                      @Nullable PsiElement currElement) {
    if (PhpPsiUtil.isOfType(currElement, PhpTokenTypes.chRPAREN) && !isFollowedByLineBreak(currElement) && !isLastElement(currElement)) {
      PsiElement parent = currElement.getParent();
      if (parent instanceof FunctionReference || parent instanceof NewExpression) {
        PsiElement lastChild = parent.getLastChild();
        if (!PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.opSEMICOLON)) {
          PsiElement prev = currElement.getPrevSibling();
          if (prev != null &&
              PhpPsiUtil.isOfType(prev, PhpElementTypes.PARAMETER_LIST) &&
              prev.getFirstChild() == null) {
            Document document = editor.getDocument();
            int offset = currElement.getTextRange().getStartOffset();
            document.deleteString(offset, offset + currElement.getTextRange().getLength());
            // Committing reparses the file, so the lookup below sees the element now sitting where
            // the `)` was, not the deleted token.
            PsiDocumentManager.getInstance(project).commitDocument(document);
            return viewProvider.findElementAt(offset);
          }
        }
      }
    }
    return currElement;
  }

  /**
   * Looks at the next sibling, skipping one error element, and climbs to the parent when there is
   * none. The answer is true only for whitespace containing `\n`; reaching the file gives false.
   */
  private static boolean isFollowedByLineBreak(@Nullable PsiElement element) {
    if (element == null || element instanceof PsiFile) {
      return false;
    }
    PsiElement next = element.getNextSibling();

    if (next instanceof PsiErrorElement) {
      next = next.getNextSibling();
    }

    if (next == null) {
      return isFollowedByLineBreak(element.getParent());
    }
    return next instanceof PsiWhiteSpace && next.textContains('\n');
  }

  /**
   * Climbs from the element toward the file, looking at the first non-whitespace next sibling at
   * each level and skipping one error element. `?>` or `;` means last, and any other sibling means
   * not last; if no level has a sibling, the element is last.
   */
  private static boolean isLastElement(@NotNull PsiElement element) {
    for (PsiElement current = element; current != null && !(current instanceof PsiFile); current = current.getParent()) {
      PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(current, true);
      if (nextSibling instanceof PsiErrorElement) {
        nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nextSibling, true);
      }
      if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.PHP_CLOSING_TAG) ||
          PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.opSEMICOLON)) {
        return true;
      }
      if (nextSibling != null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Collects the complement for the whole statement subtree and, if it is non-empty, inserts it
   * and moves the caret; returns whether anything was inserted.
   */
  private boolean completeStatement(PsiFile file, Editor editor, PsiElement statement) {
    StringBuffer complementBuf = new StringBuffer();
    appendComplement(complementBuf, statement);

    String appendStr = complementBuf.toString();

    if (!appendStr.isEmpty()) {
      appendAndAdvance(file, statement, appendStr, editor);
      return true;
    }
    return false;
  }

  /**
   * Post-order walk: children's complements come before the element's own. The walk over children
   * stops at the first error element or nested statement, so text after an error and inner
   * statements add nothing. For children giving `)` and a parent giving `;`, the buffer ends with
   * `);`.
   */
  private static void appendComplement(StringBuffer buf, PsiElement element) {
    for (PsiElement child = element.getFirstChild();
         child != null && !(child instanceof PsiErrorElement) && !PhpComplementorFactory.isStatement(child);
         child = child.getNextSibling()) {
      appendComplement(buf, child);
    }

    PhpComplementor complementor = PhpComplementorFactory.getComplementor(element);
    if (complementor != null) {
      buf.append(complementor.getComplement(element));
    }
  }

  /**
   * Inserts at the end of the leaf chosen by `findElementToInsertAfter`, or before its trailing
   * newline, so the text stays on the statement's line. The marker spans from the statement start
   * to the inserted end and tracks both through reformatting; the caller must dispose it.
   */
  private static RangeMarker appendAndReformat(@NotNull PsiFile file, @NotNull PsiElement statement, String str, @NotNull Editor editor) {
    final int rangeStart = statement.getTextRange().getStartOffset();
    // A complement starting with `(` is placed right after a keyword such as `if` or `foreach`.
    final PsiElement afterElement = findElementToInsertAfter(statement, str.startsWith("("));
    //place new stuff onto the last leaf
    int offset = afterElement.getTextRange().getStartOffset() + afterElement.getTextRange().getLength();
    if (afterElement.getText().endsWith("\n")) {
      offset--;
    }
    editor.getDocument().insertString(offset, str);
    final int rangeEnd = offset + str.length();

    RangeMarker marker = editor.getDocument().createRangeMarker(rangeStart, rangeEnd);
    // The commit before `reformatText` lets the formatter work on PSI that matches the inserted
    // text, and the commit after lets callers read the formatted tree.
    commitDocument(editor);

    CodeStyleManager.getInstance(file.getProject()).reformatText(file, marker.getStartOffset(), marker.getEndOffset());
    commitDocument(editor);
    return marker;
  }

  /**
   * Inserts and reformats, then puts the caret at the end of the inserted text as shifted by
   * formatting. Because earlier PSI may not match the document after the commits, the statement is
   * looked up again by type at the marker start. The caret then goes to its first error, or a
   * newline is opened inside it.
   */
  private void appendAndAdvance(@NotNull PsiFile file, @NotNull PsiElement statement, String str, @NotNull Editor editor) {
    RangeMarker marker = appendAndReformat(file, statement, str, editor);
    final IElementType statementType = statement.getNode().getElementType();

    editor.getCaretModel().moveToOffset(marker.getEndOffset());

    PsiElement newStatement = findStatementAt(file, marker.getStartOffset(), statementType);
    if (newStatement == null) {
      final PsiElement elementAtOffset = file.findElementAt(marker.getStartOffset());
      // "__halt_compiler()" followed by a closing tag yields no statement, so it is not reported
      if (!PhpPsiUtil.isOfType(elementAtOffset, PhpTokenTypes.PHP_CLOSING_TAG) || !"__halt_compiler()".equals(statement.getText())) {
        final StringBuilder message = new StringBuilder();
        message.append("Failed to find a statement of type ").append(statement.getNode().getElementType());
        if (elementAtOffset != null) {
          message.append(", found ").append(elementAtOffset.getNode().getElementType());
        }
        LOG.error(message.toString());
      }
    }
    else if (!moveToError(newStatement, editor, file)) {
      int enterOffset = getEnterOffset(newStatement);
      if (enterOffset >= 0) {
        doEnter(editor, enterOffset);
      }
    }

    marker.dispose();
  }

  /**
   * Climbs from the leaf at the offset to the first ancestor of a matching type; reaching the file
   * yields null.
   */
  @Nullable
  private static PsiElement findStatementAt(@NotNull PsiFile psiFile, int offset, final IElementType statementType) {
    final PsiElement currElement = psiFile.findElementAt(offset);
    PsiElement newStatement = PsiTreeUtil.findFirstParent(currElement,
                                                          element -> element instanceof PsiFile || PhpPsiUtil.isOfType(element, getTypes(statementType)));
    return newStatement instanceof PsiFile ? null : newStatement;
  }

  /**
   * An `ARRAY_VALUE` statement is also accepted as an `ARRAY_KEY` when searched for again; every
   * other type must match exactly.
   */
  private static TokenSet getTypes(final IElementType statementType) {
    if (statementType.equals(PhpElementTypes.ARRAY_VALUE)) {
      return TokenSet.create(PhpElementTypes.ARRAY_VALUE, PhpElementTypes.ARRAY_KEY);
    }
    else {
      return TokenSet.create(statementType);
    }
  }

  /**
   * Scans the statement's direct children from left to right and returns the element after whose
   * end the complement goes. The checks below are tried in order for each child.
   */
  @NotNull
  private static PsiElement findElementToInsertAfter(@NotNull PsiElement statement, final boolean withParentheses) {
    PsiElement child = statement.getFirstChild();
    PsiElement prevElement = child;

    final IElementType statementType = statement.getNode().getElementType();
    while (child != null) {
      final ASTNode childNode = child.getNode();
      final IElementType childType = childNode != null ? childNode.getElementType() : null;

      // A nested statement, `?>`, or the statement's own closing `;` stops the scan, and the text
      // goes before it. A whitespace just before it is skipped so the text attaches to the
      // preceding token.
      if (PhpElementTypes.STATEMENTS.contains(childType) || childType == PhpTokenTypes.PHP_CLOSING_TAG ||
          isStatementTerminatingSemicolon(statement, child)) {
        if (prevElement instanceof PsiWhiteSpace) {
          final PsiElement prevNonSpace = prevElement.getPrevSibling();
          if (prevNonSpace != null) {
            return prevNonSpace;
          }
        }
        return prevElement;
      }

      // In `case` and `default`, the text goes just before the first parse error.
      if ((statementType == PhpElementTypes.CASE || statementType == PhpElementTypes.CASE_DEFAULT) && child instanceof PsiErrorElement) {
        return prevElement;
      }

      // Returning the keyword itself places the `(` right after it, as in `if` followed by `(`.
      if (withParentheses &&
          (childType == PhpTokenTypes.kwIF ||
           childType == PhpTokenTypes.kwFOR ||
           childType == PhpTokenTypes.kwWHILE ||
           childType == PhpTokenTypes.kwSWITCH ||
           childType == PhpTokenTypes.kwFOREACH ||
           childType == PhpTokenTypes.kwFN)) {
        return child;
      }

      // Text placed after a comment would land inside it (a line comment would swallow it), so the
      // element before the comment and its leading whitespace is returned.
      if (childType == PhpTokenTypes.LINE_COMMENT || childType == PhpTokenTypes.C_STYLE_COMMENT ||
          childType == PhpDocStubElementTypes.DOC_COMMENT) {
        if (prevElement instanceof PsiWhiteSpace) {
          final PsiElement beforeSpace = prevElement.getPrevSibling();
          if (beforeSpace != null) {
            return beforeSpace;
          }
        }
        return prevElement;
      }

      // For a postfix expression starting with a call, the text goes right after the call, ahead
      // of the operator.
      if (childType == PhpElementTypes.POSTFIX_EXPRESSION) {
        PsiElement firstChild = child.getFirstChild();
        if (isFunctionReference(firstChild)) {
          return firstChild;
        }
      }

      prevElement = child;
      child = child.getNextSibling();
    }

    // With no stop among direct children, a `?>` anywhere inside the statement still bounds the
    // insertion; otherwise the whole statement is used.
    PsiElement lastClosingTag = findFirstClosingTag(statement);
    if (lastClosingTag != null) {
      PsiElement elementBeforeClosingTag = getElementBefore(lastClosingTag);
      if (elementBeforeClosingTag != null) {
        return elementBeforeClosingTag;
      }
    }
    return statement;
  }

  private static boolean isFunctionReference(@NotNull PsiElement element) {
    IElementType type = element.getNode().getElementType();
    return type == PhpElementTypes.FUNCTION_CALL || type == PhpElementTypes.METHOD_REFERENCE || type == PhpElementTypes.CALLABLE_FUNCTION ||
           type == PhpElementTypes.CALLABLE_METHOD;
  }

  /**
   * A `;` counts only when it is the statement's last child, so a semicolon inside, for example, a
   * `for` header does not end the scan.
   */
  private static boolean isStatementTerminatingSemicolon(@NotNull PsiElement statement, @NotNull PsiElement element) {
    final IElementType type = element.getNode().getElementType();
    return type == PhpTokenTypes.opSEMICOLON && statement.getLastChild() == element;
  }

  /**
   * Depth-first pre-order search, so the returned tag is the earliest one in text order.
   */
  @Nullable
  private static PsiElement findFirstClosingTag(@NotNull PsiElement element) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_CLOSING_TAG)) {
        return child;
      }
      PsiElement closingTag = findFirstClosingTag(child);
      if (closingTag != null) {
        return closingTag;
      }
    }
    return null;

  }

  /**
   * Returns the previous sibling, climbing through parents that have none, and stops with null at
   * the file.
   */
  @Nullable
  private static PsiElement getElementBefore(@Nullable PsiElement element) {
    if (element == null || element instanceof PsiFile) {
      return null;
    }
    PsiElement prev = element.getPrevSibling();
    return prev != null ? prev : getElementBefore(element.getParent());
  }

  /**
   * Uses the first error element in depth-first order and moves the caret to its start; inside a
   * `case`, a whitespace after the error moves the caret to that whitespace's end. Returns false
   * when there is no error, so the caller opens a new line instead.
   */
  private static boolean moveToError(PsiElement element, Editor editor, PsiFile psiFile) {
    if (psiFile == null) {
      return false;
    }

    PsiElement errorElement = PsiTreeUtil.findChildOfType(element, PsiErrorElement.class);
    if (errorElement != null) {
      int offset = errorElement.getTextOffset();
      if (PhpPsiUtil.isOfType(element, PhpElementTypes.CASE)) {
        PsiElement next = errorElement.getNextSibling();
        if (next instanceof PsiWhiteSpace) {
          offset = next.getTextRange().getEndOffset();
        }
      }
      editor.getCaretModel().moveToOffset(offset);
      return true;
    }
    return false;
  }

  /**
   * After inserting `\n`, the pre-increment makes the offset point at the start of the new line,
   * which is then indented and committed.
   */
  private void doEnter(Editor editor, int enterOffset) {
    editor.getDocument().insertString(enterOffset, "\n");
    editor.getCaretModel().moveToOffset(++enterOffset);
    Project project = editor.getProject();
    if (project != null) {
      CodeStyleManager.getInstance(project).adjustLineIndent(editor.getDocument(), enterOffset);
    }
    commit(editor);
  }

  /**
   * Computes where `doEnter` should break the line, or -1 for none. A group's `{` wins first: a
   * brace at offset 10 gives 11.
   */
  private static int getEnterOffset(PsiElement statement) {
    IElementType statementType = statement.getNode().getElementType();
    PsiElement group;
    if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(statementType)) {
      group = statement;
    }
    else {
      group = PhpPsiUtil.getChildOfType(statement, PhpElementTypes.ANY_GROUP_STATEMENT);
    }

    //for try, enter goes into the group of the last catch or finally
    if (statementType == PhpElementTypes.TRY) {
      PsiElement lastTryChild = statement.getLastChild();
      if (lastTryChild != null && PhpPsiUtil.isOfType(lastTryChild, PhpElementTypes.CATCH, PhpElementTypes.FINALLY)) {
        PsiElement catchOrFinallyGroup = lastTryChild.getLastChild();
        if (PhpPsiUtil.isOfType(catchOrFinallyGroup, PhpElementTypes.ANY_GROUP_STATEMENT)) {
          group = catchOrFinallyGroup;
        }
      }
    }

    if (group != null) {
      PsiElement lBrace = PhpPsiUtil.getChildOfType(group, PhpTokenTypes.chLBRACE);
      if (lBrace != null) {
        return lBrace.getTextRange().getStartOffset() + 1;
      }
    }

    // Array elements followed by a comma, possibly after one whitespace, break the line after that
    // comma.
    if (statementType == PhpElementTypes.HASH_ARRAY_ELEMENT || PhpComplementorFactory.isSimpleArrayValue(statement.getNode())) {
      PsiElement next = statement.getNextSibling();
      if (next instanceof PsiWhiteSpace) {
        next = next.getNextSibling();
      }
      if (PhpPsiUtil.isOfType(next, PhpTokenTypes.opCOMMA)) {
        return next.getTextRange().getEndOffset();
      }
    }

    // Classes and switches without a group fall back to their own `{`.
    if (statementType == PhpStubElementTypes.CLASS || statementType == PhpElementTypes.SWITCH) {
      PsiElement lBrace = PhpPsiUtil.getChildOfType(statement, PhpTokenTypes.chLBRACE);
      if (lBrace != null) {
        return lBrace.getTextRange().getEndOffset();
      }
    }

    // `case`, `default` and control statements break the line after their colon.
    if (statementType == PhpElementTypes.CASE || statementType == PhpElementTypes.CASE_DEFAULT ||
        PhpComplementorFactory.isControlStatement(statement)) {
      PsiElement colon = PhpPsiUtil.getChildOfType(statement, PhpTokenTypes.opCOLON);
      if (colon != null) {
        return colon.getTextRange().getEndOffset();
      }
    }

    return -1;
  }
}
