/*
 * Reports PHP closures whose body is a single return statement, and long-form property hooks whose
 * body holds a single statement, and offers a quick fix for each. The visitor and each fix find
 * the body the same way, as the GroupStatement child of the closure or hook. The closure fix
 * changes the function keyword to fn, swaps the body for a => token followed by a copy of the
 * returned expression, and deletes any use list. The hook fix replaces the body with its
 * expression, wrapped in => and a trailing semicolon.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClosureCanBeConvertedToShortArrowFunctionInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        // Each hook is judged on its own, so the return inside the lambda only skips the current
        // hook; short hooks already use the arrow form.
        field.getPropertyHooksList().forEach(propertyHook -> {
          if (propertyHook.isShort()) {
            return;
          }

          GroupStatement body = PhpPsiUtil.getChildByCondition(propertyHook, GroupStatement.INSTANCEOF);
          if (body == null) return;

          PsiElement onlyStatement = body.getOnlyStatement();
          if (onlyStatement == null) return;

          // A get hook qualifies only when its single statement is a return; any other hook type
          // passes here, though the fix later acts only on set hooks whose statement begins with
          // its expression.
          if (propertyHook.getHookType() == PhpPropertyHook.PhpPropertyHookType.GET && !(onlyStatement instanceof PhpReturn)) {
            return;
          }

          holder.registerProblem(propertyHook,
                                 PhpBundle.message("inspection.property.hook.can.be.can.be.shortened"),
                                 PhpShortenPropertyHookQuickFix.INSTANCE);
        });
      }

      @Override
      public void visitPhpFunction(Function closure) {
        // Without arrow-function support at the project's language level, the rewrite would
        // produce code that level cannot parse.
        if (!PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(closure.getProject())) return;
        // Named functions, methods and closures already written with fn are not candidates.
        if (!closure.isClosure() || FunctionImpl.isShortArrowFunction(closure)) return;

        GroupStatement body = PhpPsiUtil.getChildByCondition(closure, GroupStatement.INSTANCEOF);
        if (body == null) return;

        // getOnlyStatement yields null for an empty or multi-statement body, so those bodies stop
        // here as well.
        if (!(body.getOnlyStatement() instanceof PhpReturn)) return;
        // Arrow functions capture outer variables by value implicitly, so converting a
        // by-reference capture would change behaviour.
        if (useByReferenceExists(closure)) return;

        holder.registerProblem(closure,
                               PhpBundle.message("inspection.closure.can.be.converted.to.arrow.function"),
                               PhpConvertClosureToArrowFunctionQuickFix.INSTANCE);
      }
    };
  }

  /**
   * True when any child of the use list is directly preceded by an & token, as for $b in use ($a,
   * &$b); a closure with no use list gives false.
   */
  private static boolean useByReferenceExists(Function closure) {
    PhpUseList useList = PhpPsiUtil.getChildByCondition(closure, PhpUseList.INSTANCEOF);
    if (useList == null) return false;
    return ContainerUtil.exists(useList.getChildren(), child -> PhpPsiUtil.isOfType(child.getPrevSibling(), PhpTokenTypes.opBIT_AND));
  }

  private static class PhpConvertClosureToArrowFunctionQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * Stateless, so one shared instance serves every reported closure.
     */
    private static final PhpConvertClosureToArrowFunctionQuickFix INSTANCE = new PhpConvertClosureToArrowFunctionQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("convert.closure.to.arrow.function");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      Function function = ObjectUtils.tryCast(element, Function.class);
      if (function == null) return;

      GroupStatement body = PhpPsiUtil.getChildByCondition(function, GroupStatement.INSTANCEOF);
      if (body == null) return;

      // The argument is copied before any edit because its enclosing body is replaced below.
      PsiElement returnArgument = copyReturnArgumentWithoutSemicolon(body);
      if (returnArgument == null) return;

      doReplace(project, function, body, returnArgument);
    }

    private static void doReplace(@NotNull Project project, Function function, GroupStatement body, PsiElement returnArgument) {
      ASTNode functionKeyword = function.getNode().findChildByType(PhpTokenTypes.kwFUNCTION);
      if (functionKeyword == null) return;

      // Comments are copied out first, since replacing the body discards them.
      restoreComments(function, body);

      // The fn token is taken from parsing the dummy text "fn()", because tokens are built from
      // parsed text.
      functionKeyword.getPsi().replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwFN, "fn()"));
      // the body is replaced by the "=>" token taken from a dummy arrow function
      PsiElement arrow = body.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opHASH_ARRAY, "fn() => 1"));

      // Placing the copied expression right after the arrow in the same parent yields fn(...) =>
      // expr.
      arrow.getParent().addAfter(returnArgument, arrow);

      // Arrow functions take no use clause, so the list is dropped; by-reference captures were
      // already excluded by the visitor.
      PsiElement useList = PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF);
      if (useList != null) {
        useList.delete();
      }
    }

    protected static @Nullable PsiElement copyReturnArgumentWithoutSemicolon(@NotNull GroupStatement body) {
      // Only the first statement is checked, relying on the visitor's single-statement test; a
      // bare "return;" has no argument, so null is returned and the fix does nothing.
      PhpReturn onlyReturn = ObjectUtils.tryCast(ArrayUtil.getFirstElement(body.getStatements()), PhpReturn.class);
      if (onlyReturn == null) return null;

      PsiElement returnArgument = onlyReturn.getArgument();
      return returnArgument != null ? returnArgument.copy() : null;
    }

    private static void restoreComments(Function function, GroupStatement body) {
      PsiElement parent = function.getParent();
      // Every comment in the body, nested ones included, is copied in traversal order into the
      // function's parent just before the function.
      SyntaxTraverser.psiTraverser(body).filter(PsiComment.class).forEach(comment -> parent.addBefore(comment.copy(), function));
    }
  }

  private static class PhpShortenPropertyHookQuickFix extends PsiUpdateModCommandQuickFix {
    private static final PhpShortenPropertyHookQuickFix INSTANCE = new PhpShortenPropertyHookQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("shorten.property.hook");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PhpPropertyHook propertyHook = ObjectUtils.tryCast(element, PhpPropertyHook.class);
      if (propertyHook == null) return;

      GroupStatement body = PhpPsiUtil.getChildByCondition(propertyHook, GroupStatement.INSTANCEOF);
      if (body == null) return;

      PsiElement onlyStatementArgument = getOnlyStatementArgument(body, propertyHook.getHookType());
      if (onlyStatementArgument == null) return;

      // The expression takes the braces' place, so the arrow and semicolon are then added on
      // either side of it, giving => expr;.
      PsiElement newElement = body.replace(onlyStatementArgument);

      PsiElement arrow = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opHASH_ARRAY, "=>");
      propertyHook.addBefore(arrow, newElement);

      PsiElement semicolon = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opSEMICOLON, ";");
      propertyHook.addAfter(semicolon, newElement);
    }

    private static @Nullable PsiElement getOnlyStatementArgument(@NotNull GroupStatement body, PhpPropertyHook.PhpPropertyHookType hookType) {
      if (hookType == PhpPropertyHook.PhpPropertyHookType.GET) {
        return PhpConvertClosureToArrowFunctionQuickFix.copyReturnArgumentWithoutSemicolon(body);
      }
      else if (hookType == PhpPropertyHook.PhpPropertyHookType.SET) {
        PsiElement onlyStatement = body.getOnlyStatement();
        if (onlyStatement == null) return null;

        // For a set hook, the statement's expression is used only when the statement starts with it. This drops the
        // statement's own terminating semicolon, which is then added back once.
        PsiElement expression = PhpPsiUtil.getChildByCondition(onlyStatement, PhpExpression.INSTANCEOF);
        // When the expression is not the statement's first child, null is returned and the fix
        // leaves the hook unchanged.
        return expression != null && expression == onlyStatement.getFirstChild() ? expression : null;
      }
      // Hook types other than get and set give null, so the fix makes no change for them.
      return null;
    }
  }
}
