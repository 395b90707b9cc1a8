/*
 * Reports PCRE modifier characters that the project's PHP language level cannot use. doCheck takes
 * one modifier and its range within the literal. It tests three cases in order: a character
 * missing from the inherited regExpModifiers map, the n modifier before PHP 8.2, and the e
 * modifier from PHP 5.5 on. The first two get the unknown-modifier message and a removal fix. For
 * e, the message depends on the level: from PHP 7.0 it is unsupported, and from PHP 5.5 up to 7.0
 * it is deprecated.
 */
package com.jetbrains.php.lang.inspections.regexp;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.quickfix.PhpSwitchLanguageLevelQuickFix;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.List;

import org.intellij.lang.regexp.psi.RegExpPattern;
import org.jetbrains.annotations.NotNull;

public final class PhpRegExpUnsupportedModifierInspection extends PhpRegExpModifierInspectionBase {
  @Override
  @SuppressWarnings("DataFlowIssue")
  protected void doCheck(@NotNull ProblemsHolder holder,
                         @NotNull List<Character> phpRegExpModifiers,
                         @NotNull Character modifier,
                         @NotNull TextRange textRange,
                         @NotNull StringLiteralExpression expression,
                         @NotNull RegExpPattern pattern) {
    // A character with no map entry is reported as unknown at every language level, with a quick
    // fix that removes it.
    if (!regExpModifiers.containsKey(modifier)) {
        holder.registerProblem(expression,
                               textRange,
                               PhpBundle.message("inspection.php.unknown.modifier", modifier),
                               new PhpRemoveRegExpModifierQuickFix(modifier));
    }
    else if (modifier.equals(PhpRegExpModifier.PCRE_N.getCharacter()) &&
             !PhpLanguageLevel.current(expression.getProject()).isAtLeast(PhpLanguageLevel.PHP820)) {
      // A known n modifier below PHP 8.2 is reported as unknown. The user can either remove it or
      // raise the project level to 8.2.
      holder.registerProblem
        (expression,
         textRange,
         PhpBundle.message("inspection.php.unknown.modifier", modifier),
         new PhpRemoveRegExpModifierQuickFix(modifier),
         new PhpSwitchLanguageLevelQuickFix(PhpLanguageLevel.PHP820));
    }
    else if (modifier.equals(PhpRegExpModifier.PCRE_E.getCharacter())) {
      // Below PHP 5.5, neither branch matches, so e is not reported at all.
      PhpLanguageLevel languageLevel = PhpLanguageLevel.current(holder.getProject());
      // This test must come before the 5.5 test, because any level of 7.0 or higher also passes
      // that one. For example, 7.4 passes both checks and is reported as unsupported; 5.6 fails
      // this check and is reported as deprecated. No quick fix is offered for e.
      if (languageLevel.isAtLeast(PhpLanguageLevel.PHP700)) {
        holder.registerProblem(expression, textRange,
                               PhpBundle.message("inspection.php.unsupported.modifier", modifier,
                                                                                         PhpLanguageLevel.PHP700.getPresentableName())
        );
      }
      else if (languageLevel.isAtLeast(PhpLanguageLevel.PHP550)) {
        // This branch covers PHP 5.5 up to, but not including, 7.0. The range is struck through
        // like a deprecated symbol, and it names 5.5 as the level where deprecation began.
        holder.registerProblem(expression,
                               PhpBundle.message("inspection.php.deprecated.modifier", modifier,
                                                                                            PhpLanguageLevel.PHP550.getPresentableName()),
                               ProblemHighlightType.LIKE_DEPRECATED,
                               textRange);
      }
    }
  }
}
