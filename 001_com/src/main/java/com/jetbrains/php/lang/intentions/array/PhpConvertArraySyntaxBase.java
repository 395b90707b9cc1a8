/*
 * Converts PHP array literals between short `[...]` and traditional `array(...)` forms, with
 * subclasses supplying the availability test, the delimiter offsets and the replacement strings.
 * From the editor, the action finds the enclosing ArrayCreationExpression and rewrites it, along
 * with every available nested array, directly in the PSI tree through changeSyntax. The
 * non-recursive path edits the document text with makeUncommittedReplace using the subclass
 * offsets, then commits the document so the PSI catches up. getPresentation applies the same
 * isAvailable test to decide whether the action is shown.
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpConvertToShortArraySyntaxIntention
 * @see PhpConvertToTraditionalArraySyntaxIntention
 * <p>
 * To add a new entry convert intention, implement this base class.
 * <p>
 * The main purpose of this class is to provide helper methods to modify the syntax of PHP arrays.
 * It encapsulates the logic for transforming arrays between traditional and short syntax within PHP code.
 * This class leverages PSI (Program Structure Interface) elements, documents, and projects to perform these modifications.
 * Subclasses must implement the logic to determine whether a conversion is applicable and handle the specifics of the conversion.
 */
public abstract class PhpConvertArraySyntaxBase extends PsiUpdateModCommandAction<PsiElement> {

  public PhpConvertArraySyntaxBase() {
    super(PsiElement.class);
  }

  /**
   * Rewrites the expression in place in the PSI tree, chooses the direction from isShortSyntax,
   * and returns the same expression object.
   */
  public static PsiElement changeSyntax(ArrayCreationExpression expression) {

    if (expression.isShortSyntax()) {
      final PsiElement rightBracket = expression.getLastChild();
      final PsiElement leftBracket = expression.getFirstChild();

      final PsiElement arrayKw = PhpPsiElementFactory.createFromText(expression.getProject(), PhpTokenTypes.kwARRAY, "array");
      final PsiElement lparen = PhpPsiElementFactory.createFromText(expression.getProject(), PhpTokenTypes.chLPAREN, "(");
      final PsiElement rparen = PhpPsiElementFactory.createFromText(expression.getProject(), PhpTokenTypes.chRPAREN, ")");

      // The keyword is inserted before the bracket is replaced, because the old bracket element is
      // the insertion anchor and replace takes it out of the tree.
      expression.addBefore(arrayKw, leftBracket);
      leftBracket.replace(lparen);
      rightBracket.replace(rparen);
    }
    else {
      final PsiElement arrayKw = expression.getFirstChild();

      if (arrayKw != null) {

        // The opening parenthesis is the first non-whitespace sibling after the keyword, and the
        // last child is used as the closing parenthesis.
        final PsiElement lParen = PhpPsiUtil.getNextSiblingIgnoreWhitespace(arrayKw, true);
        final PsiElement rParen = expression.getLastChild();

        if (rParen != null && lParen != null) {
          rParen.replace(PhpPsiElementFactory.createFromText(expression.getProject(), PhpTokenTypes.chRBRACKET, "]"));
          lParen.replace(PhpPsiElementFactory.createFromText(expression.getProject(), PhpTokenTypes.chLBRACKET, "["));

          arrayKw.delete();
        }
      }
    }

    return expression;
  }

  /**
   * Gates the presentation, the root array in invokeWithStrategy and every nested array collected
   * for the recursive rewrite.
   */
  abstract boolean isAvailable(PsiElement expression);

  /**
   * Start of the range replaced by openStringToInsert; this and the other two getters return -1
   * when the expected token is absent.
   */
  public abstract int getLeftStartOffset(PsiElement expression);

  public abstract int getRightStartOffset(PsiElement expression);

  /**
   * Start offset of the single closing character that closeStringToInsert replaces.
   */
  public abstract int getEndOffset(PsiElement expression);

  public abstract String openStringToInsert();

  abstract String closeStringToInsert();

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // The editor action always takes the recursive PSI path, so nested arrays are converted
    // together with the enclosing one.
    invokeWithStrategy(context.project(), element, true);
  }

  public void invokeWithStrategy(Project project, PsiElement element, boolean isRecursive) {
    ArrayCreationExpression arrayCreationExpression = PhpPsiUtil.getParentOfClass(element, false, ArrayCreationExpression.class);
    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    Document document = element.getContainingFile().getViewProvider().getDocument();

    if (arrayCreationExpression != null && isAvailable(arrayCreationExpression)) {
      if (isRecursive) {
        // Arrays are collected before any edit, so the visitor walks the unmodified tree, and each
        // change goes through PSI without text offsets.
        List<ArrayCreationExpression> offsetPairs = collectAllNestedArrays(arrayCreationExpression);
        offsetPairs.forEach((it) -> {
          changeSyntax(it);
        });
      }
      else {
        singleReplace(document, documentManager, arrayCreationExpression);
      }
    }
  }

  /**
   * The root itself is visited too, and each array is added before its children are visited, so
   * outer arrays come before nested ones in the list.
   */
  private List<ArrayCreationExpression> collectAllNestedArrays(ArrayCreationExpression arrayCreationExpression) {
    List<ArrayCreationExpression> offsetPairs = new ArrayList<>();
    arrayCreationExpression.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        if (isAvailable(expression)) {
          offsetPairs.add(expression);
        }
        super.visitPhpArrayCreationExpression(expression);
      }
    });
    return offsetPairs;
  }

  /**
   * Each pair's offsets are reduced by the total length change that getCalculatedOffset reports
   * for the pairs already applied, so offsets measured on the original text still hit the right
   * characters after earlier edits have shifted them.
   */
  public void makeReplaces(Document document, List<OffsetPair> offsetPairs) {
    int sumOffset = 0;
    for (OffsetPair it : offsetPairs) {
      makeUncommittedReplace(document,
                             it.myOffsetTriple().leftStartOffset() - sumOffset,
                             it.myOffsetTriple().rightStartOffset() - sumOffset,
                             it.myOffsetTriple().endOffset() - sumOffset);
      sumOffset += it.myOffsetTriple().getCalculatedOffset(this);
    }
  }

  /**
   * Offsets are read from the current PSI before the document changes, and the commit runs only
   * when a replacement was made.
   */
  protected void singleReplace(Document document, PsiDocumentManager documentManager, PsiElement arrayCreationExpression) {
    final int endOffset = getEndOffset(arrayCreationExpression);
    final int leftStartOffset = getLeftStartOffset(arrayCreationExpression);
    final int rightStartOffset = getRightStartOffset(arrayCreationExpression);

    if (document != null && makeUncommittedReplace(document, leftStartOffset, rightStartOffset, endOffset)) {
      documentManager.commitDocument(document);
    }
  }

  public boolean makeUncommittedReplace(Document document, int leftStartOffset, int rightStartOffset, int endOffset) {
    // Every offset must be non-negative and within the document, which also rejects the -1 the
    // getters return for a missing token.
    if (endOffset > -1 && leftStartOffset > -1 && rightStartOffset > -1 && document.getTextLength() >= endOffset &&
        document.getTextLength() > rightStartOffset && document.getTextLength() >= leftStartOffset) {
      // totalOffset is how far the text after the opening range moves left. For "array(1)" at
      // offset 0, left is 0, right 6 and end 7, so totalOffset is 6 - 0 - 1 = 5; the text becomes
      // "[1)" and the ")" now sits at 7 - 5 = 2, where it becomes "]".
      final int totalOffset = rightStartOffset - leftStartOffset - openStringToInsert().length();
      document.replaceString(leftStartOffset, rightStartOffset, openStringToInsert());

      // Exactly one character is replaced, so the closing delimiter must be one character long.
      document.replaceString(endOffset - totalOffset, endOffset - totalOffset + 1, closeStringToInsert());
      return true;
    }
    return false;
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    final ArrayCreationExpression expression = PhpPsiUtil.getParentOfClass(element, ArrayCreationExpression.class);
    if (expression != null && isAvailable(expression)) {
      return Presentation.of(getFamilyName());
    }
    return null;
  }
}
