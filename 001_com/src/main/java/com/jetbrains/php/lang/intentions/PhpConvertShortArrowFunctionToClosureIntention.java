/*
 * Rewrites a PHP short arrow function `fn(...) => expr` into a traditional closure whose body
 * returns expr and whose `use` list captures outer variables. The action is offered only when
 * arrow-function syntax is supported and the function under the caret is a closure in short arrow
 * form. The conversion finds the `fn` and `=>` tokens and the body expression before changing
 * anything, so a missing piece returns null and leaves the code intact. Only then does it replace
 * the keyword, delete the arrow, turn the expression into a braced return statement and add the
 * captured variables.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpUndefinedVariableInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConvertShortArrowFunctionToClosureIntention extends PsiUpdateModCommandAction<Function> {

  public PhpConvertShortArrowFunctionToClosureIntention() {
    super(Function.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull Function function) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(function)
        || !PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(context.project())) {
      return null;
    }
    if (function.isClosure() && FunctionImpl.isShortArrowFunction(function)) {
      return Presentation.of(getFamilyName());
    }

    return null;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull Function function, @NotNull ModPsiUpdater updater) {
    // The returned function is discarded; the updater applies the edits made to the given
    // function.
    convertArrowFunctionToClosure(context.project(), function);
  }

  @Nullable
  public static Function convertArrowFunctionToClosure(@NotNull Project project, Function function) {
    if (function == null) {
      return null;
    }

    // A function without a direct `fn` keyword is not a short arrow function, so nothing is
    // changed.
    final @Nullable PsiElement kwFN = findNode(function, PhpTokenTypes.kwFN);
    if (kwFN == null) {
      return null;
    }

    // The scope holder supplies the parameter names of enclosing closures used by the filter
    // below.
    final PhpScopeHolder scope = PhpPsiUtil.getScopeHolder(function);
    // Collected before any edit; variables are de-duplicated by name, keeping the first, so a
    // variable used twice enters the use list once.
    final Variable[] externalVariables = StreamEx.of(PsiTreeUtil.findChildrenOfType(function, Variable.class))
                                                 .distinct(PhpNamedElement::getName)
                                                 .filter(e -> shouldBeAddedToUseList(e, scope))
                                                 .toArray(Variable.class);

    final @Nullable PsiElement opHash = findNode(function, PhpTokenTypes.opHASH_ARRAY);
    if (opHash == null) {
      return null;
    }

    final @Nullable PsiElement returnArgument = FunctionImpl.getShortArrowFunctionArgument(function);
    if (returnArgument == null) {
      return null;
    }

    // The template is parsed only to obtain a `function` keyword token.
    kwFN.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwFUNCTION, "function () {}"));
    opHash.delete();
    // Built from the expression's text; for `fn($a) => $a + $b` the body becomes `return $a +
    // $b;`, with $b added to `use` only if it passes the filter.
    Statement returnStatement = (Statement)returnArgument.replace(PhpPsiElementFactory.createReturnStatement(project, returnArgument.getText()));
    // wrapWithBraces returns the statement inside the new block, so the reference is reassigned.
    returnStatement = PhpRefactoringUtil.wrapWithBraces(project, returnStatement);

    // An empty capture list adds no `use` clause.
    if (externalVariables.length > 0) {
      PhpUndefinedVariableInspection.addUseListWithVariables(project, function, externalVariables);
    }

    // The function is found again from the new return statement because its children were
    // replaced.
    return PhpPsiUtil.getParentOfClass(returnStatement, Function.class);
  }

  private static boolean shouldBeAddedToUseList(@NotNull Variable e, PhpScopeHolder scope) {
    // Variables with empty names, ones that cannot be lexical variables, and names that are
    // parameters of enclosing closures stay out of the use list.
    return StringUtil.isNotEmpty(e.getName()) && PhpAnnotatorVisitor.canBeUsedAsLexicalVariable(e) &&
           !PhpControlFlowBuilder.getParentClosuresParameterNames(e, scope).contains(e.getName());
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("convert.the.arrow.function.to.a.traditional.closure");
  }

  private static @Nullable PsiElement findNode(final PsiElement element, final IElementType elementType) {
    // Searches direct children only, not nested nodes.
    final ASTNode fnNode = element.getNode().findChildByType(elementType);

    return fnNode != null ? fnNode.getPsi() : null;
  }
}
