/*
 * Flags a PCRE modifier character as redundant in a PHP regex literal. doCheck receives one
 * modifier with its text range, the parsed pattern and the literal's full modifier list. It
 * reports the modifier only when the inherited regExpModifiers map has an entry for it and that
 * entry judges it redundant. The range is greyed like an unused symbol and a quick fix removes it.
 */
package com.jetbrains.php.lang.inspections.regexp;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.List;

import org.intellij.lang.regexp.psi.RegExpPattern;
import org.jetbrains.annotations.NotNull;

public final class PhpRegExpRedundantModifierInspection extends PhpRegExpModifierInspectionBase {
  @Override
  protected void doCheck(@NotNull ProblemsHolder holder,
                         @NotNull List<Character> phpRegExpModifiers,
                         @NotNull Character modifier,
                         @NotNull TextRange textRange,
                         @NotNull StringLiteralExpression expression,
                         @NotNull RegExpPattern pattern) {
    // Characters with no entry in regExpModifiers are skipped here;
    // PhpRegExpUnsupportedModifierInspection reports them as unknown.
    if (regExpModifiers.containsKey(modifier) &&
        regExpModifiers.get(modifier).modifierIsRedundant(pattern, phpRegExpModifiers)) {
      holder.registerProblem(expression, PhpBundle.message("inspection.php.redundant.modifier", modifier),
                                    ProblemHighlightType.LIKE_UNUSED_SYMBOL, textRange, new PhpRemoveRegExpModifierQuickFix(modifier));
    }
  }
}
