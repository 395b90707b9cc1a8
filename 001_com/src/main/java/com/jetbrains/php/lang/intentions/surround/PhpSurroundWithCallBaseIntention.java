/*
 * Base for intentions that wrap the statement around a variable, array access or field reference
 * in an if whose condition applies a call named by the subclass to that expression.
 * getPresentation hides the action in several cases: the element fails PhpWorkaroundUtil's
 * availability check, the statement is a short echo tag, no error-free target is found, or the
 * target is being written. Otherwise it shows the callee with a shortened expression text. invoke
 * parses an if with a placeholder echo body, replaces the enclosing statement with it, and then
 * swaps the echo for a copy of the original statement. If the echo cannot be found, it restores
 * the statement and cancels.
 */
package com.jetbrains.php.lang.intentions.surround;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.util.PhpTrimRendererVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpSurroundWithCallBaseIntention extends PsiUpdateModCommandAction<PsiElement> {
  private static final Logger LOG = Logger.getInstance(PhpSurroundWithCallBaseIntention.class);

  public PhpSurroundWithCallBaseIntention() {
    // The action is registered for any PSI element; the real checks happen in getPresentation.
    super(PsiElement.class);
  }

  protected abstract @NotNull @NlsSafe String getCalleeName();

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("surround.with.0", getCalleeName());
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }

    // An if statement cannot be placed inside a short echo tag, so the action is not offered
    // there.
    Statement statement = PhpPsiUtil.getParentOfClass(element, false, Statement.class);
    if (PhpLangUtil.isShortEchoTagStatement(statement)) {
      return null;
    }

    PsiElement expressionToSurround = getExpressionToSurround(element);
    if (expressionToSurround == null) {
      return null;
    }

    // Shortened text of the target, used only in the menu label.
    final String text = PhpTrimRendererVisitor.getTrimmedText(expressionToSurround, 15, 5);
    // Offered only when the target is not a write access, either because it lacks RWAccess or
    // because isWriteAccess is false.
    if (!(expressionToSurround instanceof RWAccess) || !((RWAccess)expressionToSurround).isWriteAccess()) {
      final String message = createText(getCalleeName(), text);
      return Presentation.of(message);
    }
    return null;
  }

  private static @Nls @NotNull String createText(@NotNull String calleeName, @NotNull String text) {
    return PhpBundle.message("surround.with.if.0.1", calleeName, text);
  }

  @Nullable
  protected PsiElement getExpressionToSurround(@NotNull PsiElement element) {
    // Lookup order matters: the nearest Variable is tried before ArrayAccessExpression and
    // FieldReference. With the caret on $a in $a['k'], the variable $a is wrapped, not the array
    // access.
    Variable variable = findCleanElementAt(element, Variable.class);
    if (variable != null) {
      final PsiElement[] children = variable.getChildren();
      // Inside a string literal, a variable whose only child is a field reference yields that
      // field reference as the target instead.
      if (isFieldReference(variable, children)) {
        return children[0];
      }
      return variable;
    }

    ArrayAccessExpression arrayExpression = findCleanElementAt(element, ArrayAccessExpression.class);
    if (arrayExpression != null) {
      return arrayExpression;
    }

    FieldReference fieldReference = findCleanElementAt(element, FieldReference.class);
    if (fieldReference != null) {
      return fieldReference;
    }

    return null;
  }

  @Nullable
  public static <T extends PsiElement> T findCleanElementAt(@NotNull PsiElement element, @NotNull Class<T> aClass) {
    T parent = PhpPsiUtil.getParentOfClass(element, false, aClass);
    // Targets that contain parse errors are rejected, so broken code is never rewritten.
    if (parent == null || PsiTreeUtil.hasErrorElements(parent)) {
      return null;
    }
    return parent;
  }

  private static boolean isFieldReference(@NotNull Variable variable, @NotNull PsiElement @NotNull [] children) {
    return variable.getParent() instanceof StringLiteralExpression &&
           children.length == 1 &&
           children[0] instanceof FieldReference;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    PsiElement expressionToSurround = getExpressionToSurround(element);
    // Relies on getPresentation having found a target for this same element.
    assert expressionToSurround != null;
    // "echo 1;" is a placeholder body that is located again after parsing. For isset and $a, the
    // text is "if(isset($a)){\necho 1;\n}\n"; for !empty, the text is "if(!empty($a)){...}".
    final String text = "if(" + getCalleeName() + "(" + getExpressionText(expressionToSurround) + ")){\necho 1;\n}\n";
    PsiElement ifStatement = PhpPsiElementFactory.createStatement(context.project(), text);
    Statement outerStatement = PhpPsiUtil.getParentOfClass(expressionToSurround, Statement.class);
    if (outerStatement == null) {
      updater.cancel(PhpBundle.message("intention.can.not.find.statement.to.surround"));
      return;
    }

    // The copy must be taken before replace, because the copy becomes the new body of the if.
    final PsiElement outerStatementCopy = outerStatement.copy();
    // replace returns the element actually inserted into the tree, which is then searched for the
    // placeholder.
    ifStatement = outerStatement.replace(ifStatement);
    final PhpEchoStatement echoStatement = PsiTreeUtil.findChildOfType(ifStatement, PhpEchoStatement.class);
    if (echoStatement == null) {
      // Puts the original statement back before cancelling, so the document is left as it was.
      ifStatement.replace(outerStatementCopy);
      updater.cancel(PhpBundle.message("intention.statement.to.surround.failed.message", getCalleeName()));
      LOG.error("Can not find place to insert code in if statement: '" + text + "'");
      return;
    }

    echoStatement.replace(outerStatementCopy);
  }

  private static String getExpressionText(@NotNull PsiElement expression) {
    if (expression instanceof Variable) {
      // Variables are written as "$" plus their name, whatever their form in the source; other
      // targets use their text as is.
      return "$" + ((Variable)expression).getName();
    }
    return expression.getText();
  }
}
