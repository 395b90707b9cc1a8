/*
 * Works out which lines move, and which lines they jump over, when a PHP statement is moved up or
 * down in the editor. configureMoveRange widens the caret or selection range in info.toMove to
 * whole statements, braced blocks, doc comments and functions. It then checks the line just beyond
 * that range and prohibits the move when that line holds a PHP tag or namespace keyword, borders a
 * method or namespace, or lies outside the switch of a moved case. beforeMove then fills
 * info.toMove2 through configureTargetRange, which turns the adjacent line into a span to jump
 * over: a whole statement, comment, function header, switch head or parenthesised condition.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.editorActions.moveUpDown.LineRange;
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;

import java.util.ArrayList;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpStatementUpDownMover extends PhpStatementUpDownBaseMover {
  private static final Logger LOG = Logger.getInstance(PhpStatementUpDownMover.class);
  /**
   * A unit that can be moved: a braced GroupStatement whose parent is not a simple statement, so a
   * body block is left to its owner, or anything SIMPLE_STATEMENT accepts. The body is in an
   * anonymous class because it names SIMPLE_STATEMENT, which is declared later; Java rejects that
   * forward reference from a lambda in a static initializer.
   */
  private static final Condition<PsiElement> STATEMENT = new Condition<>() {
    @Override
    public boolean value(PsiElement element) {
      if (element instanceof GroupStatement) {
        PsiElement first = element.getFirstChild();
        return PhpPsiUtil.isOfType(first, PhpTokenTypes.chLBRACE) && !SIMPLE_STATEMENT.value(element.getParent());
      }
      return SIMPLE_STATEMENT.value(element);
    }
  };
  /**
   * Accepts statements other than brace groups, free functions but not methods, use lists that are
   * not trait imports, and comments.
   */
  private static final Condition<PsiElement> SIMPLE_STATEMENT =
    element -> (!(element instanceof GroupStatement) && element instanceof Statement) ||
               (!(element instanceof Method) && element instanceof Function) ||
               (element instanceof PhpUseList && !((PhpUseList)element).isTraitImport()) ||
               element instanceof PsiComment;
  /**
   * Marks blocks that the target side jumps over as one piece: classes, and plain statements other
   * than control statements, brace groups, try, else and switch.
   */
  private static final Condition<PsiElement> SKIP = element ->
    element instanceof PhpClass || (
      element instanceof Statement && !(element instanceof ControlStatement) &&
      !(element instanceof GroupStatement) && !(element instanceof Try) &&
      !(element instanceof Else) && !(element instanceof PhpSwitch)
  );
  /**
   * Stops getParentByCondition at the top of an expression tree: the element is an expression or
   * parameter list, and its parent is not. It uses an anonymous class for the same
   * forward-reference reason as STATEMENT.
   */
  private static final Condition<PsiElement> MAX_SKIP_EXPRESSION = new Condition<>() {
    @Override
    public boolean value(PsiElement element) {
      return SKIP_EXPRESSION.value(element) && !SKIP_EXPRESSION.value(element.getParent());
    }
  };
  private static final Condition<PsiElement> SKIP_EXPRESSION = element -> element instanceof PhpExpression || element instanceof ParameterList;

  /**
   * Maps a boundary element to the unit whose lines must move with it. A `{` or `}` stands for its
   * GroupStatement, or for that group's parent when the parent is a simple statement, such as a
   * free function owning the body. Doc-comment start and end tokens stand for the whole
   * PhpDocComment, or stay as they are if none encloses them. Else, elseif, catch and finally are
   * replaced by their parent, so the whole if or try moves.
   */
  private static PsiElement expandStatement(@NotNull PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chLBRACE) || PhpPsiUtil.isOfType(element, PhpTokenTypes.chRBRACE)) {
      PsiElement parent = PhpPsiUtil.getParentOfClass(element, GroupStatement.class);
      if (parent != null) {
        element = SIMPLE_STATEMENT.value(parent.getParent()) ? parent.getParent() : parent;
      }
    }
    else if (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_COMMENT_START) ||
             PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_COMMENT_END)) {
      element = Objects.requireNonNullElse(PhpPsiUtil.getParentOfClass(element, PhpDocComment.class), element);
    }
    return element instanceof Else || element instanceof ElseIf || element instanceof Catch || element instanceof Finally ? element.getParent() : element;
  }

  @Override
  protected boolean configureMoveRange(@NotNull Editor editor,
                                       @NotNull PsiFile file,
                                       @NotNull StatementUpDownMover.MoveInfo info,
                                       @NotNull PsiElement firstElement,
                                       @NotNull PsiElement lastElement,
                                       boolean down) {
    // The selection is narrowed to an element range under the common parent of both ends; if
    // either is missing, the method returns false.
    PsiElement parent = PsiTreeUtil.findCommonParent(firstElement, lastElement);
    Pair<PsiElement, PsiElement> elementRange = getElementRange(parent, firstElement, lastElement);
    if (parent == null || elementRange == null) {
      return false;
    }
    firstElement = elementRange.getFirst();
    lastElement = elementRange.getSecond();
    // Each end climbs to its nearest STATEMENT ancestor, which may be the element itself.
    PsiElement firstStatement = PhpPsiUtil.getParentByCondition(elementRange.getFirst(), false, STATEMENT);
    PsiElement lastStatement = PhpPsiUtil.getParentByCondition(elementRange.getSecond(), false, STATEMENT);
    if (firstStatement == null || lastStatement == null) {
      return false;
    }
    int lineStart = editor.offsetToLogicalPosition(firstStatement.getTextRange().getStartOffset()).line;
    if (info.toMove.startLine == lineStart) {
      firstElement = firstStatement;
      if (firstStatement == lastStatement) {
        lastElement = firstElement;
      }
    }
    // toMove.endLine is exclusive, so endLine - 1 is the last moved line; when the last statement
    // starts there, it becomes the last element.
    lineStart = editor.offsetToLogicalPosition(lastStatement.getTextRange().getStartOffset()).line;
    if (info.toMove.endLine - 1 == lineStart) {
      lastElement = lastStatement;
      if (firstStatement == lastStatement) {
        firstElement = lastElement;
      }
    }
    // The range is first widened to the expanded units. It is then read again from line starts, so
    // that findElementsInRange sees whole lines. Its result, with doc comments mapped to their
    // functions, gives the final toMove.
    LineRange range = expandLineRangeToPsi(info.toMove, editor, file, expandStatement(firstElement), expandStatement(lastElement));
    int startOffset = editor.logicalPositionToOffset(new LogicalPosition(range.startLine, 0));
    int endOffset = editor.logicalPositionToOffset(new LogicalPosition(range.endLine, 0));

    PsiElement[] objects = findElementsInRange(file, startOffset, endOffset);
    if (objects == null || objects.length == 0) {
      return false;
    }
    PsiElement first = getStatement(objects[0]);
    PsiElement last = getStatement(objects[objects.length - 1]);
    if (first == null || last == null) {
      return true;
    }

    info.toMove = expandLineRangeToPsi(info.toMove, editor, file, first, last);

    // The method still returns true when the line beyond the range cannot be entered, but the move
    // is marked prohibited.
    boolean isAvailable = moveStatementIsAvailable(info.toMove, editor, file, down);
    if (!isAvailable) {
      info.prohibitMove();
    }
    return true;
  }

  /**
   * Computes the target span toMove2 from the final toMove after the parent's beforeMove has run.
   * Nothing is set when the editor has no project or its document has no PSI file.
   */
  @Override
  public void beforeMove(@NotNull Editor editor, @NotNull StatementUpDownMover.MoveInfo info, boolean down) {
    super.beforeMove(editor, info, down);
    Project project = editor.getProject();
    if (project == null) return;
    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    if (file == null) return;
    info.toMove2 = configureTargetRange(info.toMove, editor, file, down);
  }

  /**
   * Replaces a doc comment attached to a function with the function, so the comment and the
   * function move together. Any other element, including a doc comment owned by something else, is
   * returned as is.
   */
  private PsiElement getStatement(@NotNull PsiElement element) {
    if (element instanceof PhpDocComment) {
      PsiElement owner = ((PhpDocComment)element).getOwner();
      return owner instanceof Function ? owner : element;
    }
    return element;
  }

  /**
   * Returns the statements covered by [startOffset, endOffset). This is a single statement when
   * both ends resolve to the same or nested statements. Otherwise it is the first and last
   * boundary elements with the simple statements between them. It returns null when no statement
   * fits the range.
   */
  private static PsiElement @Nullable [] findElementsInRange(@NotNull PsiFile file,
                                                             int startOffset,
                                                             int endOffset) {
    Language language = PhpLanguage.INSTANCE;
    FileViewProvider provider = file.getViewProvider();
    PsiElement start = provider.findElementAt(startOffset, language);
    // A start on whitespace moves to the leaf right after it, and an end on whitespace to the leaf
    // right before it, so indentation and line breaks do not decide which statement is found.
    // These two look-ups go through the file rather than the PHP view.
    if (start instanceof PsiWhiteSpace) {
      start = file.findElementAt(start.getTextRange().getEndOffset());
    }
    PsiElement end = provider.findElementAt(endOffset - 1, language);
    if (end instanceof PsiWhiteSpace) {
      end = file.findElementAt(end.getTextRange().getStartOffset() - 1);
    }
    if (start == null || end == null) {
      return null;
    }

    //noinspection ConstantConditions
    PsiElement firstStatement = PhpPsiUtil.getParentByCondition(start, false, STATEMENT);
    PsiElement lastStatement = PhpPsiUtil.getParentByCondition(end, false, STATEMENT);
    if (firstStatement == null && lastStatement == null) {
      return null;
    }
    // A statement that sticks out of the range is dropped, and the other end's statement is used
    // for both ends. If neither end has a statement inside the range, the result is null.
    if (!(firstStatement != null && isInRange(file, firstStatement, startOffset, endOffset))) {
      if (lastStatement == null || !isInRange(file, lastStatement, startOffset, endOffset)) {
        return null;
      }
      if (firstStatement == null || !isInRange(file, firstStatement, startOffset, endOffset)) {
        firstStatement = lastStatement;
      }
    }
    else if (lastStatement == null || !isInRange(file, lastStatement, startOffset, endOffset)) {
      lastStatement = firstStatement;
    }

    // Nested statements, such as a braced block that holds the last statement, collapse to the
    // outer one.
    if (firstStatement == lastStatement || firstStatement.getTextRange().contains(lastStatement.getTextRange())) {
      return new PsiElement[]{firstStatement};
    }

    PsiElement parent = PsiTreeUtil.findCommonParent(start, end);
    Pair<PsiElement, PsiElement> elementRange = getElementRange(parent, start, end);
    if (elementRange == null) {
      return null;
    }
    // Only simple statements are kept from between the two boundary elements; the boundaries
    // themselves are added unconditionally.
    PhpPsiElement[] elements = PhpPsiUtil.getPhpPsiElementsInRange(elementRange.first, elementRange.second);
    ArrayList<PsiElement> array = new ArrayList<>();
    array.add(elementRange.first);
    for (PsiElement element : elements) {
      if (SIMPLE_STATEMENT.value(element)) {
        array.add(element);
      }
    }
    array.add(elementRange.second);
    return PsiUtilCore.toPsiElementArray(array);
  }

  /**
   * Reports whether the element lies inside the offsets, allowing it to overhang across whitespace
   * up to the next leaf. Example: endOffset is 45, whitespace spans 45–47, and a `;` spans 47–48
   * and ends an element at 48. The scan skips the whitespace, reaches the `;` ending at 48, and
   * counts the right side as contained. The left side is checked the same way, backwards from
   * startOffset - 1.
   */
  private static boolean isInRange(@NotNull PsiFile file, @NotNull PsiElement element, int startOffset, int endOffset) {
    TextRange range = element.getTextRange();
    boolean isLeftContain = startOffset <= range.getStartOffset();
    boolean isRightContain = endOffset >= range.getEndOffset();

    if (!isRightContain) {
      PsiElement current = file.findElementAt(endOffset);
      while (current instanceof PsiWhiteSpace) {
        current = file.findElementAt(current.getTextRange().getEndOffset());
      }
      isRightContain = current != null && current.getTextRange().getEndOffset() >= range.getEndOffset();
    }

    if (!isLeftContain) {
      PsiElement current = file.findElementAt(startOffset - 1);
      while (current instanceof PsiWhiteSpace) {
        current = file.findElementAt(current.getTextRange().getStartOffset() - 1);
      }
      isLeftContain = current != null && current.getTextRange().getStartOffset() <= range.getStartOffset();
    }

    return isLeftContain && isRightContain;
  }

  private static boolean moveStatementIsAvailable(@NotNull LineRange toMove,
                                                  @NotNull Editor editor,
                                                  @NotNull PsiFile file,
                                                  boolean down) {
    int startLine = down ? toMove.endLine : toMove.startLine - 1;
    if (startLine < 0) {
      return false;
    }
    int targetElementOffset = editor.logicalPositionToOffset(new LogicalPosition(startLine, 0));
    PsiElement targetElement = firstNonWhiteLeafElement(targetElementOffset, file);
    if (lineIsEmpty(editor, down, startLine, targetElement)) {
      return true;
    }
    return canMoveOutside(toMove.firstElement, toMove.lastElement, targetElement);
  }

  /**
   * True when no leaf was found, or when the leaf found does not occupy the target line.
   */
  private static boolean lineIsEmpty(Editor editor, boolean down, int startLine, @Nullable PsiElement targetElement) {
    return targetElement == null || canMoveToLine(editor, targetElement, startLine, down);
  }

  @Nullable
  private static Pair<PsiElement, PsiElement> getTargetElementRange(@NotNull Editor editor, @NotNull PsiFile file, int targetLine) {
    PsiElement start = firstNonEmptyElement(editor.logicalPositionToOffset(new LogicalPosition(targetLine, 0)), file, true);
    PsiElement end = firstNonEmptyElement(editor.logicalPositionToOffset(new LogicalPosition(targetLine + 1, 0)) - 1, file, false);
    if (start == null || end == null) {
      return null;
    }
    PsiElement first = start.getFirstChild();
    PsiElement last = end.getLastChild();
    return Pair.create(first == null ? start : first, last == null ? end : last);
  }

  @Nullable
  private LineRange configureTargetRange(@NotNull LineRange toMove, @NotNull Editor editor, @NotNull PsiFile file, boolean down) {
    int startLine = down ? toMove.endLine : toMove.startLine - 1;

    Pair<PsiElement, PsiElement> targetElementRange = getTargetElementRange(editor, file, startLine);
    // Pair.getFirst accepts a null pair, so a missing range leaves targetElement null and
    // lineIsEmpty returns true; past this point targetElement is not null.
    PsiElement targetElement = Pair.getFirst(targetElementRange);
    if (lineIsEmpty(editor, down, startLine, targetElement)) {
      return new LineRange(startLine, startLine + 1);
    }
    ASTNode node = targetElement.getNode();
    IElementType type = node.getElementType();
    // The source side is the nearest skippable ancestor of the edge facing the move. When cases
    // are moved, the target is compared by its enclosing PhpCase instead, so one case jumps a
    // whole neighbouring case.
    PsiElement sourceStatement = PhpPsiUtil.getParentByCondition(down ? toMove.lastElement : toMove.firstElement, SKIP);
    PsiElement targetStatement;
    if (toMove.firstElement instanceof PhpCase || toMove.lastElement instanceof PhpCase) {
      targetStatement = PhpPsiUtil.getParentOfClass(targetElement, PhpCase.class);
    }
    else {
      targetStatement = PhpPsiUtil.getParentByCondition(targetElement, SKIP);
    }
    // A whole statement is jumped only when the target lies in a different statement from the
    // source; if both are in the same one, the finer rules below apply.
    if (targetStatement != null && targetStatement != sourceStatement) {
      return skipStatement(toMove, editor, file, targetStatement, down);
    }
    PhpDocComment phpDoc = PhpPsiUtil.getParentOfClass(targetElement, PhpDocComment.class);
    PsiElement owner = phpDoc != null ? phpDoc.getOwner() : null;
    // A function's doc comment is jumped together with the function header, up to the line of the
    // body's opening brace.
    if (owner instanceof Function) {
      return moveInsideFunction(editor, (Function)owner, startLine + 1);
    }
    // A comment, or a doc comment with no function owner, is jumped in full, from its first line
    // through the line holding its end.
    if (PhpTokenTypes.COMMENTS.contains(type) || phpDoc != null) {
      PsiElement comment = phpDoc == null ? targetElement : phpDoc;
      TextRange range = comment.getTextRange();
      int commentStartLine = editor.offsetToLogicalPosition(range.getStartOffset()).line;
      int commentEndLine = editor.offsetToLogicalPosition(range.getEndOffset()).line + 1;
      return new LineRange(commentStartLine, commentEndLine);
    }
    if (type == PhpTokenTypes.kwFUNCTION) {
      PsiElement parent = targetElement.getParent();
      if (parent instanceof Function) {
        return down ? moveInsideFunction(editor, (Function)parent, startLine + 1) : moveOutsideOfFunction(editor, (Function)parent, startLine);
      }
    }
    else if (type == PhpTokenTypes.chLBRACE && !down) {
      PsiElement group = PhpPsiUtil.getParentOfClass(targetElement, GroupStatement.class);
      PsiElement parent = group == null ? null : group.getParent();
      if (parent instanceof Function) {
        return moveOutsideOfFunction(editor, (Function)parent, startLine);
      }
    }
    else if (type == PhpTokenTypes.kwSWITCH && down) {
      PsiElement switchStatement = PhpPsiUtil.getParentOfClass(targetElement, PhpSwitch.class);
      PsiElement firstCase = PhpPsiUtil.getChildByCondition(switchStatement, PhpCase.INSTANCEOF);
      if (switchStatement != null && firstCase != null) {
        int endLine = editor.offsetToLogicalPosition(firstCase.getTextRange().getStartOffset()).line + 1;
        return new LineRange(startLine, endLine);
      }
    }
    else if ((type == PhpTokenTypes.kwCASE || type == PhpTokenTypes.kwDEFAULT) && !down) {
      PsiElement switchStatement = PhpPsiUtil.getParentOfClass(targetElement, PhpSwitch.class);
      if (switchStatement != null) {
        PsiElement firstCase = PhpPsiUtil.getChildByCondition(switchStatement, PhpCase.INSTANCEOF);
        PsiElement caseStatement = PhpPsiUtil.getParentOfClass(targetElement, PhpCase.class);
        if (caseStatement != null && firstCase == caseStatement) {
          int endLine = startLine + 1;
          startLine = editor.offsetToLogicalPosition(switchStatement.getTextRange().getStartOffset()).line;
          return new LineRange(startLine, endLine);
        }
      }
    }
    // sourceLine is the moved block's line next to the target: its last line when moving down, its
    // first when moving up.
    LineRange parameterListRange = getParameterListRange(editor, targetElementRange, startLine, down ? toMove.endLine - 1 : toMove.startLine);
    return parameterListRange == null ? new LineRange(startLine, startLine + 1) : parameterListRange;
  }

  /**
   * Converts the target statement into a line range, with skipEndLine exclusive. Moving up, a last
   * line shared with the moved block is given back to it when its first non-white element is
   * missing, empty, or inside the moved first element. Any overlap still left is logged as an
   * error with both text fragments and yields null. Moving down, the statement's last line is
   * dropped when its first non-white element is missing, empty, or neither a GroupStatement nor
   * inside the statement.
   */
  private static LineRange skipStatement(@NotNull LineRange toMove,
                                         @NotNull Editor editor,
                                         @NotNull PsiFile file,
                                         @NotNull PsiElement targetStatement,
                                         boolean down) {
    TextRange range = targetStatement.getTextRange();
    int skipStartLine = editor.offsetToLogicalPosition(range.getStartOffset()).line;
    int skipEndLine = editor.offsetToLogicalPosition(range.getEndOffset()).line + 1;

    if (!down) {
      if (skipEndLine - 1 == toMove.startLine) {
        int startLineOffset = editor.logicalPositionToOffset(new LogicalPosition(toMove.startLine, 0));
        PsiElement startingElement = firstNonWhiteElement(startLineOffset, file, true);
        if (startingElement == null || StringUtil.isEmpty(startingElement.getText()) ||
            toMove.firstElement.getTextRange().contains(startingElement.getTextRange())) {
          skipEndLine--;
        }
      }
      if (skipEndLine > toMove.startLine) {
        int startLineOffset = editor.logicalPositionToOffset(new LogicalPosition(toMove.startLine, 0));
        int endLineOffset = editor.logicalPositionToOffset(new LogicalPosition(toMove.endLine, 0));
        String fragmentToMove = editor.getDocument().getText(new TextRange(startLineOffset, endLineOffset));
        String previousFragment = editor.getDocument().getText(range);
        LOG.error("Line range of target statement is intersected with upper statement.\n[" + skipStartLine + "," + skipEndLine + "]\n'" +
                  previousFragment + "'\n[" + toMove.startLine + ", " + toMove.endLine + "]\n'" + fragmentToMove + "'");
        return null;
      }
    }
    else {
      int skipEndLineOffset = editor.logicalPositionToOffset(new LogicalPosition(skipEndLine - 1, 0));
      PsiElement skipEndElement = firstNonWhiteElement(skipEndLineOffset, file, true);
      if (skipEndElement == null || StringUtil.isEmpty(skipEndElement.getText()) ||
          (!(skipEndElement instanceof GroupStatement) && !targetStatement.getTextRange().contains(skipEndElement.getTextRange()))) {
        skipEndLine--;
      }
    }

    return new LineRange(skipStartLine, skipEndLine);
  }

  @Nullable
  private static LineRange getParameterListRange(@NotNull Editor editor,
                                                 @NotNull Pair<PsiElement, PsiElement> elementRange,
                                                 int targetLine,
                                                 int sourceLine) {
    // Tries the outermost expression at the start of the target line first. If that gives no span,
    // and the expression at the end differs, that one is tried.
    PsiElement first = getMaxParentExpression(elementRange.first);

    LineRange expressionRange = getParameterListRangeByElement(editor, first, targetLine, sourceLine);
    if (expressionRange != null) {
      return expressionRange;
    }

    PsiElement last = getMaxParentExpression(elementRange.second);
    return last == first ? null : getParameterListRangeByElement(editor, last, targetLine, sourceLine);
  }

  private static @NotNull PsiElement getMaxParentExpression(@NotNull PsiElement element) {
    PsiElement expression = PhpPsiUtil.getParentByCondition(element, MAX_SKIP_EXPRESSION);
    return expression == null ? element : expression;
  }

  @Nullable
  private static LineRange getParameterListRangeByElement(@NotNull Editor editor,
                                                          @NotNull PsiElement element,
                                                          int targetLine,
                                                          int sourceLine) {
    PsiElement start = findParameterListStart(element);
    PsiElement end = PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN) ? element : PhpPsiUtil.findNextSiblingOfAnyType(element, PhpTokenTypes.chRPAREN);
    if (start != null && end != null) {
      int startLine = editor.offsetToLogicalPosition(start.getTextRange().getStartOffset()).line;
      int endLine = editor.offsetToLogicalPosition(end.getTextRange().getStartOffset()).line;
      if ((sourceLine > endLine || sourceLine < startLine) && targetLine <= endLine && targetLine >= startLine) {
        return new LineRange(startLine, endLine + 1);
      }
    }
    return null;
  }

  /**
   * Uses a while, if, for or foreach keyword that is followed by `(`. Otherwise it takes the
   * nearest `(` at or before the element, widened to the keyword just before it when there is one;
   * with no `(` it returns null.
   */
  private static PsiElement findParameterListStart(@NotNull PsiElement element) {
    if (isKeywordWithCondition(element)) {
      PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
      if (PhpPsiUtil.isOfType(next, PhpTokenTypes.chLPAREN)) {
        return element;
      }
    }
    PsiElement open = PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN) ? element : PhpPsiUtil.findPrevSiblingOfAnyType(element, PhpTokenTypes.chLPAREN);

    if (open != null) {
      PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(open, true);
      if (isKeywordWithCondition(prev)) {
        return prev;
      }
    }
    return open;
  }

  private static boolean isKeywordWithCondition(@NotNull PsiElement element) {
    return PhpPsiUtil.isOfType(element, PhpTokenTypes.kwWHILE, PhpTokenTypes.kwIF, PhpTokenTypes.kwFOR, PhpTokenTypes.kwFOREACH);
  }

  /**
   * Jumps from the first line of the function, or of its doc comment when it has one, through
   * endLine inclusive.
   */
  private static LineRange moveOutsideOfFunction(@NotNull Editor editor, @NotNull Function element, int endLine) {
    PhpDocComment comment = element.getDocComment();
    PsiElement target = comment == null ? element : comment;
    int startLine = editor.offsetToLogicalPosition(target.getTextRange().getStartOffset()).line;
    return new LineRange(startLine, endLine + 1);
  }

  /**
   * Jumps from the earlier of the function and its doc comment through the line of the body's
   * opening brace. With no GroupStatement child, defaultEnd ends the range.
   */
  private static LineRange moveInsideFunction(@NotNull Editor editor, @NotNull Function element, int defaultEnd) {
    int startOffset = element.getTextRange().getStartOffset();
    PhpDocComment comment = element.getDocComment();
    if (comment != null) {
      startOffset = Math.min(startOffset, comment.getTextRange().getStartOffset());
    }
    int startLine = editor.offsetToLogicalPosition(startOffset).line;
    PsiElement group = PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
    int endOffset = group == null ? -1 : group.getTextRange().getStartOffset();
    int endLine = endOffset == -1 ? defaultEnd : editor.offsetToLogicalPosition(endOffset).line + 1;
    return new LineRange(startLine, endLine);
  }

  /**
   * Decides whether moved code may step onto the target leaf. PHP open, echo-open and close tags
   * and the namespace keyword are never crossed. Moved cases need a switch around the target and
   * cannot cross that switch's own braces or its switch and endswitch keywords. For other code, a
   * function keyword, brace or modifier climbs two levels and is refused at a namespace or method.
   * For example, a method body's `}` has the Method as its grandparent.
   */
  private static boolean canMoveOutside(@NotNull PsiElement firstSourceElement,
                                        @NotNull PsiElement lastSourceElement,
                                        @NotNull PsiElement targetElement) {
    ASTNode node = targetElement.getNode();
    IElementType type = node.getElementType();
    if (type == PhpTokenTypes.PHP_CLOSING_TAG ||
        type == PhpTokenTypes.PHP_OPENING_TAG ||
        type == PhpTokenTypes.PHP_ECHO_OPENING_TAG ||
        type == PhpTokenTypes.kwNAMESPACE) {
      return false;
    }
    if (firstSourceElement instanceof PhpCase || lastSourceElement instanceof PhpCase) {
      PsiElement parentSwitch = PhpPsiUtil.getParentOfClass(targetElement, PhpSwitch.class);
      if (parentSwitch == null) {
        return false;
      }
      // Because `&&` binds tighter than `||`, a brace is refused only when it belongs directly to
      // the switch.
      return (type != PhpTokenTypes.chRBRACE && type != PhpTokenTypes.chLBRACE || targetElement.getParent() != parentSwitch) &&
             type != PhpTokenTypes.kwSWITCH && type != PhpTokenTypes.kwENDSWITCH;
    }

    if (type == PhpTokenTypes.kwFUNCTION || type == PhpTokenTypes.chRBRACE || type == PhpTokenTypes.chLBRACE ||
        PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type) || PhpTokenTypes.tsMODIFIERS.contains(type)) {
      targetElement = targetElement.getParent().getParent();
    }
    return !(targetElement instanceof PhpNamespace) && !(targetElement instanceof Method);
  }

  private static boolean canMoveToLine(@NotNull Editor editor, @NotNull PsiElement element, int startLine, boolean down) {
    TextRange range = element.getTextRange();
    int elementStartLine = editor.offsetToLogicalPosition(range.getStartOffset()).line;
    int elementEndLine = editor.offsetToLogicalPosition(range.getEndOffset()).line;
    return down ? elementStartLine > startLine : startLine > elementEndLine || elementStartLine > startLine;
  }
}
