/*
 * Flags PHP string literals holding an injected regular expression whose leading delimiter is a
 * letter, digit or backslash, or whose delimiter also appears unescaped inside the pattern. The
 * visitor first skips literals it cannot judge: those that are not StringLiteralExpressionImpl,
 * are empty, contain a variable, or sit inside a concatenation. It then requires regex options
 * text and exactly one injected file that starts one character into the literal's value, and reads
 * the pattern from that file. The problem marks the leading delimiter. Its fix rebuilds the
 * literal around the first delimiter from a fixed list that does not clash with the pattern,
 * keeping the original options.
 */
package com.jetbrains.php.lang.inspections.regexp;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.intellij.lang.regexp.psi.RegExpPattern;
import org.jetbrains.annotations.NotNull;

/**
 * Reports regex delimiters that are alphanumeric, a backslash, or used unescaped inside the pattern.
 */
public final class PhpRegExpInvalidDelimiterInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        final String contents = expression.getContents();
        final StringLiteralExpressionImpl expressionImpl = ObjectUtils.tryCast(expression, StringLiteralExpressionImpl.class);
        // if the expression contains a variable in it, we cannot tell if it is an invalid delimiter
        if (expressionImpl == null || contents.isEmpty() || PsiTreeUtil.findChildOfType(expression, Variable.class) != null) {
          return;
        }
        // if the expression is part of a concatenation, we cannot tell if it is an invalid delimiter
        if (PhpPsiUtil.getParentOfClass(expression, ConcatenationExpression.class) != null) return;
        // The fix needs the options text to rebuild the literal, so a literal without it is
        // skipped.
        final String optionsText = expressionImpl.getRegExpOptionsText();
        if (optionsText == null) return;
        // getOnlyItem yields null unless there is exactly one injected file, and the next check
        // rejects null.
        final Pair<PsiElement, TextRange> injectionInfo =
          ContainerUtil
            .getOnlyItem(InjectedLanguageManager.getInstance(holder.getProject()).getInjectedPsiFiles(expression));
        // The injection must begin one character after the value start, which makes the first
        // character of the contents the delimiter read below.
        if (!isInjectedInLiteralWithLeadingDelimiter(injectionInfo, expression)) return;
        final RegExpPattern pattern = PhpRegExpModifierInspectionBase.getPattern(injectionInfo);
        if (pattern == null) return;
        final String patternText = pattern.getText();
        final char leadingDelimiter = contents.charAt(0);
        final String problemMessage;
        // An alphanumeric or backslash delimiter is reported outright; otherwise the clash check
        // also needs the trailing delimiter, which may differ from the leading one.
        if (Character.isLetterOrDigit(leadingDelimiter) || leadingDelimiter == '\\') {
          problemMessage = PhpBundle.message("inspection.php.regexp.delimiter.is.alphanumeric.or.backslash");
        }
        else {
          final char trailingDelimiter = PhpInjectionUtil.getTrailingDelimiter(contents);
          problemMessage = containsDelimiter(patternText, leadingDelimiter, trailingDelimiter)
                           ? PhpBundle.message("inspection.php.regexp.delimiter.is.used.in.reg.exp")
                           : null;
        }
        if (problemMessage == null) return;
        // The range is relative to the literal's text and covers the single character at offset 1,
        // right after the opening quote.
        holder.registerProblem(expression, getLeadingDelimiterRange(), problemMessage,
                               new PhpReplaceWithValidDelimiter(patternText, optionsText));
      }
    };
  }

  /**
   * Checks if an unescaped version of the provided delimiter occurs in the text,
   * or, for paired delimiters, whether their unescaped occurrences are unbalanced
   */
  private static boolean containsDelimiter(final String patternText,
                                           final char leadingDelimiter,
                                           final char trailingDelimiter) {
    // Identical delimiters fail on their first unescaped occurrence; differing ones are counted,
    // up for leading and down for trailing, and fail only when the count is unbalanced. With '/'
    // the pattern a/b fails at index 1, while a\/b passes because its slash follows a backslash.
    // With '(' and ')' the pattern (a) nets zero and passes, but a) ends at -1 and fails.
    int delimiterCounter = 0;
    for (int i = 0; i < patternText.length(); i++) {
      final char c = patternText.charAt(i);
      if (leadingDelimiter == trailingDelimiter && charEqualsDelimiter(c, leadingDelimiter, patternText, i)) {
        return true;
      }
      if (leadingDelimiter != trailingDelimiter) {
        if (charEqualsDelimiter(c, leadingDelimiter, patternText, i)) {
          delimiterCounter++;
        }
        if (charEqualsDelimiter(c, trailingDelimiter, patternText, i)) {
          delimiterCounter--;
        }
      }
    }
    return delimiterCounter != 0;
  }

  private static boolean isInjectedInLiteralWithLeadingDelimiter(Pair<PsiElement, TextRange> info, StringLiteralExpression pattern) {
    return info != null && info.getSecond() != null && info.getSecond().getStartOffset() == pattern.getValueRange().getStartOffset() + 1;
  }

  /**
   * A character counts only if it equals the delimiter and is either at index 0 or not directly
   * preceded by a backslash.
   */
  private static boolean charEqualsDelimiter(final char delimiter, final char c, final String patternText, int position) {
    return delimiter == c && (position == 0 || patternText.charAt(position - 1) != '\\');
  }

  private static TextRange getLeadingDelimiterRange() {
    final int startOffset = 1;
    return TextRange.create(startOffset, startOffset + 1);
  }

  private static class PhpReplaceWithValidDelimiter extends PsiUpdateModCommandQuickFix {
    /**
     * Candidates are tried in this order, and the first one that does not clash with the pattern
     * is used.
     */
    private static final List<Character> VALID_DELIMITERS =
      List.of('/', '#', '~', '*', '^', '%', '&', '!', '-', '+', '=', '_');
    private final String myPatternText;
    private final String myOptionsText;

    PhpReplaceWithValidDelimiter(final String patternText, final String optionsText) {
      myPatternText = patternText;
      myOptionsText = optionsText;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.php.regexp.replace.with.valid.delimiter");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      final StringLiteralExpression expression = ObjectUtils.tryCast(element, StringLiteralExpression.class);
      if (expression == null) {
        return;
      }
      // Each candidate is checked together with its own trailing delimiter, the same test the
      // visitor applies; if every candidate clashes, the literal is left unchanged.
      final Character validDelimiter = ContainerUtil.find(VALID_DELIMITERS, c -> {
        final char trailingDelimiter = PhpInjectionUtil.getTrailingDelimiter(c);
        return !containsDelimiter(myPatternText, c, trailingDelimiter);
      });
      if (validDelimiter == null) {
        return;
      }
      // The chosen character also closes the pattern, so pattern a/b with options i and candidate
      // '#' becomes #a/b#i; the new literal keeps the original quote style.
      final String newContents = validDelimiter + myPatternText + validDelimiter + myOptionsText;
      final StringLiteralExpression newExpr =
        PhpPsiElementFactory.createStringLiteralExpression(project, newContents, expression.isSingleQuote());
      expression.replace(newExpr);
    }
  }
}
