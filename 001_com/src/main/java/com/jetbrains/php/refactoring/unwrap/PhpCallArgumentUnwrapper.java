/*
 * Unwraps a PHP function call or new expression that has exactly one argument, replacing the whole
 * call with that argument. Each entry point first moves an element sitting on the call's closing
 * paren onto the argument before it, so isApplicableTo, getDescription and doUnwrap all work on
 * the same element.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public class PhpCallArgumentUnwrapper extends PhpUnwrapper {
  private static final Condition<PsiElement> IS_APPLICABLE_EXPRESSION =
    e -> e instanceof FunctionReference || e instanceof NewExpression;

  public PhpCallArgumentUnwrapper() {
    // getDescription builds the label from the argument text for each element, so the constructor
    // passes an empty one.
    super("");
  }

  // On the closing paren of a call, use the argument just before it instead
  private static @NotNull PsiElement adjustElementToTheLeft(PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN) && IS_APPLICABLE_EXPRESSION.value(element.getParent())) {
      PsiElement prevSibling = element.getPrevSibling();
      if (prevSibling != null) {
        // The leaf just before the paren ends the last argument; climbing to the node whose parent
        // is the ParameterList gives the whole argument, so in foo($a + $b) a caret on the closing
        // paren yields $a + $b.
        PsiElement argument = prevSibling.getContainingFile().findElementAt(element.getTextOffset() - 1);
        if (argument != null) {
          PsiElement argumentRootElement = PhpPsiUtil.getParentByCondition(argument, e -> e.getParent() instanceof ParameterList);
          if (argumentRootElement != null) return argumentRootElement;
        }
      }
    }
    return element;
  }

  @Override
  public boolean isApplicableTo(@NotNull PsiElement element) {
    element = adjustElementToTheLeft(element);
    PsiElement parent = element.getParent();
    if (parent instanceof ParameterList) {
      final ParameterList parameterList = (ParameterList) parent;
      // foo($x) qualifies, but foo($x, $y) does not.
      if (parameterList.getParameters().length == 1 &&  IS_APPLICABLE_EXPRESSION.value(parameterList.getParent())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public @NotNull String getDescription(@NotNull PsiElement element) {
    String text = adjustElementToTheLeft(element).getText();
    // A 25-character argument is cut to its first 17 characters plus "...", giving 20.
    if (text.length() > 20) text = text.substring(0, 17) + "...";
    return PhpBundle.message("unwrap.method", text);
  }

  @Override
  protected void doUnwrap(PsiElement element, Context context) throws IncorrectOperationException {
    element = adjustElementToTheLeft(element);
    // The search stops at the enclosing statement, so only a call within the same statement is
    // found.
    final PsiElement functionReference = PhpPsiUtil.getParentByCondition(element, IS_APPLICABLE_EXPRESSION, Statement.INSTANCEOF);

    // The argument is extracted at the call's place before the call is deleted; deleting first
    // would discard the argument with it.
    context.extractElement(element, functionReference);
    context.delete(functionReference);
  }
}
