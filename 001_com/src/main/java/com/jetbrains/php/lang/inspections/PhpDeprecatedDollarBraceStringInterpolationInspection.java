/*
 * Reports the `${...}` interpolation form inside string literals that are not single-quoted, for
 * projects at PHP 8.2 or later. For each variable in the literal that starts with the dollar-brace
 * token, the code decides whether the braces hold a plain name, optionally indexed, or an
 * arbitrary expression. The replacement text is computed during inspection and stored in the quick
 * fix, which then only has to parse and swap it in.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDeprecatedDollarBraceStringInterpolationInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        // Single-quoted strings do not interpolate, so they cannot contain this form.
        if (expression.isSingleQuote()) return;

        List<Variable> variables = PhpPsiUtil.getChildren(expression, Variable.class::isInstance);
        for (Variable variable : variables) {
          // Plain `$name` interpolations begin with an ordinary variable token and are skipped.
          if (!PhpPsiUtil.isOfType(variable.getFirstChild(), PhpTokenTypes.DOLLAR_LBRACE)) continue;

          // A plain name becomes `{$name}`; anything else is kept as a variable-variable wrapped
          // in braces.
          if (isSimpleVarNameExpression(variable)) {
            final String name = getReplaceTextForSimpleVarName(variable);
            holder.registerProblem(variable,
                                   PhpBundle.message("inspection.message.using.in.strings.deprecated.use.instead", variable.getText(),
                                                     name),
                                   new PhpReplaceWithInterpolatedVariableQuickFix(name));
          }
          else {
            final String name = getReplaceTextForExpressionVarName(variable);
            holder.registerProblem(variable,
                                   PhpBundle.message("inspection.message.using.variable.variables.in.strings.deprecated.use.instead",
                                                     variable.getText(), name),
                                   new PhpReplaceWithInterpolatedVariableQuickFix(name));
          }
        }
      }
    };
  }

  private static boolean isSimpleVarNameExpression(Variable variable) {
    // This is the first element after `${`, with whitespace skipped. For `${name}` it is the name
    // token; for `${name[0]}` it is an array access whose value is the name. A null result, with
    // nothing after the brace, also counts as simple.
    PsiElement child = PhpPsiUtil.getNextSiblingIgnoreWhitespace(variable.getFirstChild(), true);
    return child == null
           || isSimpleVarName(child)
           || child instanceof ArrayAccessExpression && isSimpleVarName(((ArrayAccessExpression)child).getValue());
  }

  private static boolean isSimpleVarName(PsiElement child) {
    // Inside `${name}` the name appears without a dollar sign. Text starting with `$`, as in
    // `${$name}`, means the braces hold a variable variable, not a plain name.
    return PhpPsiUtil.isOfType(child, PhpStubElementTypes.VARIABLE, PhpTokenTypes.VARIABLE)
           && !child.getText().startsWith("$");
  }

  private static String getReplaceTextForExpressionVarName(Variable variable) {
    // Example: `${$name}` becomes `{${$name}}`, so the dollar-brace stays but sits inside the
    // brace syntax.
    return "{" + variable.getText() + "}";
  }

  private static String getReplaceTextForSimpleVarName(Variable variable) {
    // Example: `${name[0]}` becomes `{$` + `name[0]}` = `{$name[0]}`. Dropping two characters
    // relies on the text starting with the dollar-brace token checked in the visitor.
    return "{$" + variable.getText().substring(2); // skip ${
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP820;
  }

  private static class PhpReplaceWithInterpolatedVariableQuickFix extends PsiUpdateModCommandQuickFix {

    /**
     * Holds the precomputed replacement. It is shown in the fix name and used verbatim when the
     * fix applies.
     */
    private final String myText;

    private PhpReplaceWithInterpolatedVariableQuickFix(String text) {
      myText = text;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.interpolation");
    }

    @Override
    public @NotNull String getName() {
      return PhpBundle.message("intention.family.name.replace.with", myText);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The replacement is wrapped in double quotes so that the factory parses a string literal
      // and returns its interpolated variable. That variable then replaces the flagged one.
      element.replace(PhpPsiElementFactory.createPhpPsiFromText(project, Variable.class, "\"" + myText + "\""));
    }
  }
}
