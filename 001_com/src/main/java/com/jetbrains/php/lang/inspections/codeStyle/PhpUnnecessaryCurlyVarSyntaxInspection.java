/*
 * Reports curly braces around variables inside interpolating PHP strings when removing them would
 * not change what the string means, and offers a quick fix that removes them. The visitor walks
 * the Variable children of each literal that is not single-quoted. isSimpleVariableExpression and
 * isSimpleVariable decide whether the braced form is plain enough to unwrap.
 * nextCharIsPartOfIdentifier guards against text after the variable merging into its name:
 * willCharBecomePartOfIdentifier re-lexes the name plus the next character with a fresh PhpLexer.
 * The quick fix rebuilds the variable from text and replaces it.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.lexer.FlexAdapter;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;
import com.jetbrains.php.lang.lexer.managers.StatesManager;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpUnnecessaryCurlyVarSyntaxInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpStringLiteralExpression(final StringLiteralExpression expression) {
        // Single-quoted strings do no interpolation, so they cannot contain a braced variable.
        if (expression.isSingleQuote()) {
          return;
        }
        for (Variable variable : PhpPsiUtil.<Variable>getChildren(expression, Variable.class::isInstance)) {
          final PsiElement firstChild = variable.getFirstChild();
          // && binds tighter than ||. "{$a[0]}" starts with chLBRACE and passes through the
          // expression check. "${a}" starts with DOLLAR_LBRACE and can only pass through
          // isSimpleVariable.
          if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.chLBRACE) && isSimpleVariableExpression(variable)
              ||
              isSimpleVariable(variable)) {
            if (isOnTheFly) {
              // Only the brace character is highlighted. In the "${" token the brace is at offset
              // 1, so the "$" stays unmarked; a lone "{" token is marked at offset 0.
              final TextRange firstChildRange = PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.DOLLAR_LBRACE)
                                                ? TextRange.create(1, 2)
                                                : TextRange.create(0, 1);
              holder.registerProblem(firstChild,
                                     PhpBundle.message("inspection.message.unnecessary.curly.braces"),
                                     ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                                     firstChildRange,
                                     new LocalQuickFix[]{PhpUnwrapCurlyBracesQuickFix.INSTANCE});

              // The closing brace is reported on its own, so that both ends are greyed out in the
              // editor.
              final PsiElement closingBrace = variable.getLastChild();
              if (PhpPsiUtil.isOfType(closingBrace, PhpTokenTypes.chRBRACE)) {
                holder.registerProblem(closingBrace,
                                       PhpBundle.message("inspection.message.unnecessary.curly.braces"),
                                       ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                                       new LocalQuickFix[]{PhpUnwrapCurlyBracesQuickFix.INSTANCE});
              }
            }
            else {
              // In batch runs the whole variable is reported once, rather than once per brace.
              holder.registerProblem(variable, PhpBundle.message("inspection.message.unnecessary.curly.braces"),
                                     new LocalQuickFix[]{PhpUnwrapCurlyBracesQuickFix.INSTANCE});
            }
          }
        }
      }
    };
  }

  /**
   * Array access counts as simple only on a variable base whose index is absent, a variable or a
   * number. So "{$a[0]}" and "{$a[$i]}" pass, and "{$a['k']}" fails. A field reference needs a
   * variable base and must not have an identifier character right after it. Any other shape falls
   * back to isSimpleVariable.
   */
  private static boolean isSimpleVariableExpression(Variable variable) {
    final PhpPsiElement child = variable.getFirstPsiChild();
    if (child instanceof ArrayAccessExpression) {
      if (((ArrayAccessExpression)child).getValue_2() instanceof Variable) {
        final ArrayIndex index = ((ArrayAccessExpression)child).getIndex();
        if (index == null) return true;
        final PhpPsiElement value = index.getValue();
        return value instanceof Variable || PhpPsiUtil.isOfType(value, PhpElementTypes.NUMBER);
      }
      else {
        return false;
      }
    }
    else if (child instanceof FieldReference) {
      return ((FieldReference)child).getClassReference() instanceof Variable && !nextCharIsPartOfIdentifier(variable);
    }
    return isSimpleVariable(variable);
  }

  /**
   * Holds only when the variable has no PSI child and the token after the opening brace is a
   * VARIABLE token. The variable must also be safe to un-brace against the following text.
   */
  private static boolean isSimpleVariable(Variable variable) {
    final PsiElement firstChild = variable.getFirstChild(), innerVariable = firstChild.getNextSibling();
    // "${$name}" is a variable variable, so its braces are required
    return variable.getFirstPsiChild() == null &&
           PhpPsiUtil.isOfType(innerVariable, PhpTokenTypes.VARIABLE) &&
           !(PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.DOLLAR_LBRACE) && innerVariable.getText().startsWith("$")) &&
           !nextCharIsPartOfIdentifier(variable);
  }

  /**
   * With nothing after the variable, nothing can merge into it, so the answer is false. Empty
   * following text also yields false.
   */
  private static boolean nextCharIsPartOfIdentifier(Variable variable) {
    final PsiElement nextSibling = variable.getNextSibling();
    if (nextSibling == null) {
      return false;
    }
    final String nextSiblingText = nextSibling.getText();
    // A preceding sibling whose text ends in "{" makes this return true unconditionally. That
    // keeps the braces whatever comes next.
    if (variable.getPrevSibling() != null && variable.getPrevSibling().getText().endsWith("{")) {
      return true;
    }
    // The inner field reference is tested when one exists, so its property name is what gets
    // extended. Otherwise the variable itself is tested.
    final PsiElement innerVariable = variable.getFirstPsiChild();
    return !nextSiblingText.isEmpty() &&
           willCharBecomePartOfIdentifier((PsiElement)ObjectUtils.notNull(innerVariable, variable), nextSiblingText.charAt(0));
  }

  /**
   * Lexes the element's name followed by c. If the first token covers the whole text, c joined the
   * name: for $a followed by "b", "$ab" lexes as one token and the result is true. Otherwise the
   * next token decides. The result is false only when that token is string content or a string
   * edge.
   */
  private static boolean willCharBecomePartOfIdentifier(final PsiElement element, final char c) {
    final PhpLexer lexer = new PhpLexer(false);
    // Reaches the generated lexer's states manager so lexing can begin in a chosen state instead
    // of the start state.
    final StatesManager sManager = ((_PhpLexer)((FlexAdapter)lexer.getOriginal()).getFlex()).sManager;
    String elementText = null;
    if (element instanceof FieldReference) {
      elementText = ((FieldReference)element).getName() + c;
      startInDoubleQuotes(lexer, sManager, elementText);
      // continue lexing as a field name
      sManager.toState(24);
    }
    else if (element instanceof Variable) {
      // getName is prefixed with "$" so the lexed text reads as a variable, which is also how the
      // quick fix rebuilds it.
      elementText = "$" + ((Variable)element).getName() + c;
      startInDoubleQuotes(lexer, sManager, elementText);
    }
    if (elementText != null && lexer.getTokenText().equals(elementText)) {
      return true;
    }
    else {
      lexer.advance();
      return !PhpTokenTypes.tsSTRING_EDGE.contains(lexer.getTokenType()) && !PhpTokenTypes.tsSTRINGS.contains(lexer.getTokenType());
    }
  }

  private static void startInDoubleQuotes(PhpLexer lexer, StatesManager sManager, String elementText) {
    lexer.start(elementText);
    sManager.toState(6);
  }

  /**
   * Stateless, so one shared INSTANCE serves every reported problem.
   */
  private static class PhpUnwrapCurlyBracesQuickFix extends PsiUpdateModCommandQuickFix {
    static final LocalQuickFix INSTANCE = new PhpUnwrapCurlyBracesQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.unwrap.curly.braces");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The problem may sit on a brace token or on the whole variable, so the enclosing Variable
      // is looked up first.
      final Variable variable = PhpPsiUtil.getParentOfClass(element, false, Variable.class);
      if (variable == null) {
        return;
      }
      final PsiElement innerVariable = variable.getFirstChild().getNextSibling();
      final String innerVariableText =
        PhpPsiUtil.isOfType(variable.getFirstChild(), PhpTokenTypes.DOLLAR_LBRACE) ? "$" + variable.getName() : innerVariable.getText();
      // The text is wrapped in double quotes so the factory parses it inside an interpolating
      // string and then takes a Variable from it.
      variable.replace(PhpPsiElementFactory.createPhpPsiFromText(project, Variable.class, "\"" + innerVariableText + "\""));
    }
  }
}
