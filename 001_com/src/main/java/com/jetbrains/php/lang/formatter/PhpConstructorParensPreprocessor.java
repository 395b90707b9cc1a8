/*
 * Before formatting, adds or removes empty parentheses after new expressions in PHP code inside
 * the formatted range, as PLACE_PARENS_FOR_CONSTRUCTOR asks. The visitor first walks the tree and
 * only collects target ranges, so the document stays unchanged during the walk. Then process sorts
 * these ranges, applies every edit in one pass while shifting offsets by a running delta, commits
 * the document and returns the input range grown by the net change in length.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpConstructorParensPreprocessor implements PreFormatProcessor {
  @Override
  public @NotNull TextRange process(@NotNull ASTNode element, @NotNull TextRange range) {
    PsiElement psi = element.getPsi();
    if (psi != null && psi.isValid() && psi.getLanguage().is(PhpLanguage.INSTANCE)) {
      PhpCodeStyleSettings settings = CodeStyle.getCustomSettings(psi.getContainingFile(), PhpCodeStyleSettings.class);
      // A value of 0 skips the work; other values build the visitor, but only 1 and 2 lead to
      // edits.
      if (settings.PLACE_PARENS_FOR_CONSTRUCTOR != 0) {
        return new PhpConstructorVisitor(psi, range, settings.PLACE_PARENS_FOR_CONSTRUCTOR).process();
      }
    }
    return range;
  }

  private static final class PhpConstructorVisitor extends PhpRecursiveElementVisitor {
    private final PsiElement myElement;
    private final TextRange myRange;
    // 1 adds missing empty parentheses, 2 removes empty ones
    private final int myPlaceParens;
    /**
     * For removal each entry spans from "(" through ")"; for insertion it is an empty range at the
     * end of the new expression.
     */
    private final List<TextRange> myRangesToProcess = new SmartList<>();

    private PhpConstructorVisitor(@NotNull PsiElement element, @NotNull TextRange range, int placeParens) {
      myElement = element;
      myRange = range;
      myPlaceParens = placeParens;
    }


    private @NotNull TextRange process() {
      PsiDocumentManager documentManager;
      Document document;
      try {
        documentManager = PsiDocumentManager.getInstance(myElement.getProject());
        document = documentManager.getDocument(myElement.getContainingFile());
      }
      catch (PsiInvalidElementAccessException e) {
        // An element that has turned invalid leaves the range as it was.
        return myRange;
      }
      if (document != null) {
        documentManager.doPostponedOperationsAndUnblockDocument(document);
        myElement.accept(this);
        if (!myRangesToProcess.isEmpty()) {
          // Ascending order lets the running delta from earlier edits shift later ones. For
          // example, removing "()" at 10–12 and at 30–32 deletes 10–12 first, so delta becomes -2
          // and the second deletion hits 28–30.
          myRangesToProcess.sort(Comparator.comparingInt(TextRange::getStartOffset));
          int delta = 0;
          for (TextRange range : myRangesToProcess) {
            if (myPlaceParens == 2) {
              document.deleteString(delta + range.getStartOffset(), delta + range.getEndOffset());
              delta -= range.getLength();
            }
            else if (myPlaceParens == 1) {
              document.insertString(delta + range.getStartOffset(), "()");
              delta += 2;
            }
          }
          documentManager.commitDocument(document);
          // grown moves only the end offset, so two insertions push the end 4 characters further.
          return myRange.grown(delta);
        }
      }
      return myRange;
    }

    @Override
    public void visitPhpNewExpression(NewExpression expression) {
      // Only new expressions that lie wholly inside the range and have a class reference are
      // handled.
      if (myRange.contains(expression.getTextRange())) {
        if (expression.getClassReference() == null) return;
        ParameterList parameterList = expression.getParameterList();
        if (parameterList != null) {
          if (ArrayUtil.isEmpty(parameterList.getParameters())) {
            if (myPlaceParens == 2) {
              PsiElement rParen = expression.getLastChild();
              // Removal needs ")" as the last child, preceded (whitespace ignored) by the
              // parameter list, which in turn is preceded by "("; the range then also covers any
              // whitespace between them.
              if (PhpPsiUtil.isOfType(rParen, PhpTokenTypes.chRPAREN) &&
                  PhpPsiUtil.getPrevSiblingIgnoreWhitespace(rParen, true) == parameterList) {
                PsiElement lParen = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameterList, true);
                if (PhpPsiUtil.isOfType(lParen, PhpTokenTypes.chLPAREN)) {
                  myRangesToProcess.add(TextRange.create(lParen.getTextOffset(), rParen.getTextOffset() + 1));
                }
              }
            }
          }
          else {
            // Non-empty argument lists are walked further, because they may hold nested new
            // expressions.
            super.visitPhpNewExpression(expression);
          }
        }
        else if (myPlaceParens == 1) {
          // No parameter list means no parentheses, so "()" is inserted where the expression ends;
          // "new Foo" ending at 20 gets "()" at 20.
          myRangesToProcess.add(TextRange.from(expression.getTextRange().getEndOffset(), 0));
        }
      }
    }
  }
}
