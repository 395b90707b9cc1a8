/*
 * Rewrites an array_map call with a callback and one array into a foreach loop that fills a result
 * array under the same keys. applyFix finds the enclosing call and asks
 * PhpConvertArrayFilterToLoopQuickFix for the result array name. createForeach then builds the
 * loop text and parses it, and the same helper class swaps the call for it. For a closure, the
 * loop body is built from the closure body; for a callback given as a string or variable, the body
 * calls it on each element.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.codeStyle.PhpArrayFilterCanBeConvertedToLoopInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConvertArrayMapToLoopQuickFix extends PsiUpdateModCommandQuickFix {

  @Nls
  @NotNull
  @Override
  public String getName() {
    return getNameText();
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return getNameText();
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // Starts from the element the fix was invoked on and looks for the surrounding call; if there
    // is none, nothing is changed.
    FunctionReference functionReference = PhpPsiUtil.getParentOfClass(element, false, FunctionReference.class);
    if (functionReference == null) return;

    String declaredArrayName = PhpConvertArrayFilterToLoopQuickFix.getResultArrayName(functionReference);

    // The loop body assigns into declaredArrayName, so the loop must be built with the same name
    // the replacement helper then declares.
    PsiElement statement = createForeach(project, functionReference, declaredArrayName);
    PhpConvertArrayFilterToLoopQuickFix.replaceCallWithStatement(project, functionReference, declaredArrayName, statement);
  }

  @Nullable
  private static ForeachStatement createForeach(@NotNull Project project,
                                                @NotNull FunctionReference functionReference,
                                                @NotNull String declaredArrayName) {
    final PsiElement[] parameters = functionReference.getParameters();
    // Only the two-argument form array_map(callback, array) is handled; with more arrays there is
    // no single loop source, so null is returned.
    if (parameters.length != 2) {
      return null;
    }
    final Function function = resolveFunction(parameters[0]);
    final Parameter valueParameter = function != null ? function.getParameter(0) : null;
    // The loop value variable takes the callback's first parameter name, so copied closure
    // statements still refer to the right variable; "$value" is used when the callback or its
    // parameter cannot be found.
    final String valueName = valueParameter != null ? "$" + valueParameter.getName() : "$value";

    // The array argument's text is copied verbatim, both as the foreach source and, for named
    // callbacks, as the array indexed inside the body.
    final String arrayName = parameters[1].getText();
    final GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getChildByCondition(function, GroupStatement.INSTANCEOF);
    final String functionName =
      PhpArrayFilterCanBeConvertedToLoopInspection.canBeCalledAsLambda(parameters[0]) ? getFunctionName(parameters[0]) : null;
    final String functionBody =
      getForeachBody(PhpConvertLoopToArrayMapQuickFix.unwrapGroupStatement(groupStatement, 0), declaredArrayName, functionName,
                     arrayName);
    if (functionBody == null) {
      return null;
    }

    final String status =
      String.format("foreach(%s as $key => %s){%s}", arrayName, valueName, functionBody);
    return PhpPsiElementFactory.createFromText(project, ForeachStatement.class, status);
  }

  /**
   * A string literal yields its contents without quotes, so 'trim' becomes trim; a variable keeps
   * its $, so the call becomes $fn($a[$key]); any other expression yields null.
   */
  public static String getFunctionName(PsiElement psiElement) {
    if (psiElement instanceof StringLiteralExpression) {
      return ((StringLiteralExpression)psiElement).getContents();
    }
    else if (psiElement instanceof Variable) {
      return psiElement.getText();
    }
    else {
      return null;
    }
  }

  @Nullable
  public static Function resolveFunction(PsiElement psiElement) {
    if (PhpArrayFilterCanBeConvertedToLoopInspection.canBeCalledAsLambda(psiElement)) {
      final PsiReference[] references = psiElement.getReferences();
      // With exactly one reference the resolved target is returned, even when it is not a
      // Function; otherwise the code falls back to a Function nested in the argument, such as a
      // closure.
      if (references.length == 1) {
        return ObjectUtils.tryCast(references[0].resolve(), Function.class);
      }
    }
    return (Function)PhpPsiUtil.getChildByCondition(psiElement, Function.INSTANCEOF);
  }

  @Nullable
  private static String getForeachBody(@Nullable GroupStatement functionStatement, @NotNull String declaredArrayName, @Nullable String functionName, @NotNull String resultArrayName) {
    String returnValue;
    String functionStatementText;
    // No callable name means the closure body is inlined: all statements but the last are copied,
    // and the last must be a return.
    if (functionName == null) {
      final List<PsiElement> statements = functionStatement != null
                                           ? ContainerUtil.filter(functionStatement.getStatements(), Statement.INSTANCEOF)
                                           : Collections.emptyList();
      functionStatementText = StreamEx
        .of(statements)
        .limit(Math.max(0, statements.size() - 1))
        .map(PsiElement::getText)
        .joining("\n");
      final PhpReturn phpReturn = ObjectUtils.tryCast(ContainerUtil.getLastItem(statements), PhpReturn.class);
      final PsiElement argument = phpReturn != null ? phpReturn.getArgument() : null;
      // If the last statement is not a return with a value, returnValue stays null and the whole
      // conversion is abandoned.
      returnValue = argument != null ? argument.getText() : null;
    }
    else {
      functionStatementText = "";
      // Named callbacks are called on the original element, e.g. trim($a[$key]), so the loop's
      // value variable is left unused.
      returnValue = String.format("%s(%s[$key])", functionName, resultArrayName);
    }

    // For function($x){ $y = $x*2; return $y+1; } and result $r, the body becomes "$y = $x*2;"
    // then "$r[$key] = $y+1;", each on its own line.
    return returnValue != null ? String.format("%s\n$%s[$key] = %s;", functionStatementText, declaredArrayName, returnValue) : null;
  }

  @Nls
  public static String getNameText() {
    // Serves as both the display name and the family name, so the fix shows the same text
    // everywhere.
    return PhpBundle.message("quickfix.convert.arraymap.to.loop");
  }
}
