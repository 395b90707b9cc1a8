/*
 * Renders a PHP PSI element as a short one-line preview of its code. getTrimmedText runs a fresh
 * visitor over the element, and the visitor appends to a shared builder as it walks. Loops,
 * conditionals, closures, arrays and parameter lists become skeletons with "..." in place of
 * bodies, and only their heads or operands are visited further. Other PHP elements are walked
 * child by child, leaf tokens append their raw text and whitespace is dropped. toString applies
 * the length limit only once, to the finished text.
 */
package com.jetbrains.php.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpTrimRendererVisitor extends PhpElementVisitor {

  /**
   * Holds the untrimmed rendering; only toString applies the maxLength/suffixLength limit.
   */
  private final @NotNull StringBuilder builder = new StringBuilder();
  private final int myMaxLength;
  private final int mySuffixLength;

  private PhpTrimRendererVisitor(int maxLength, int suffixLength) {
    myMaxLength = maxLength;
    mySuffixLength = suffixLength;
  }

  @Override
  public String toString() {
    // Text within myMaxLength is returned as is; longer text is cut down to myMaxLength with an
    // ellipsis, keeping the last mySuffixLength characters.
    return StringUtil.shortenTextWithEllipsis(builder.toString(), myMaxLength, mySuffixLength);
  }

  /**
   * Whitespace nodes are skipped, so word-like operators need padding added by hand; without it
   * "$a instanceof B" would render as "$ainstanceofB".
   */
  private static boolean isWhiteSpaceBeforeRequired(IElementType elementType) {
    return PhpTokenTypes.kwINSTANCEOF.equals(elementType)
      || PhpTokenTypes.tsLIT_OPS.contains(elementType);
  }

  /**
   * Keyword "new" needs a space only after it, so "new Foo" is not glued into "newFoo".
   */
  private static boolean isWhiteSpaceAfterRequired(IElementType elementType) {
    return PhpTokenTypes.kwINSTANCEOF.equals(elementType)
      || PhpTokenTypes.tsLIT_OPS.contains(elementType)
      || PhpTokenTypes.kwNEW.equals(elementType);
  }

  @Override
  public void visitElement(@NotNull PsiElement element) {
    // Reached for leaf tokens and for elements no more specific visit method handles; their full
    // source text is appended.
    IElementType elementType = element.getNode().getElementType();
    if (isWhiteSpaceBeforeRequired(elementType)) {
      builder.append(' ');
    }
    builder.append(element.getText());
    if (isWhiteSpaceAfterRequired(elementType)) {
      builder.append(' ');
    }
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    // Any PHP element without its own handler is rendered by visiting its children in order, so
    // compound expressions are rebuilt from their parts.
    element.acceptChildren(this);
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    // Rebuilt from the name instead of copying the element's text.
    builder.append("$").append(variable.getName());
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression arrayCreationExpression) {
    final boolean isShort = arrayCreationExpression.isShortSyntax();
    builder.append(isShort ? "[" : "array(");
    // Any hash or plain value element collapses the contents to "..."; an empty array stays "[]"
    // or "array()".
    if (PhpPsiUtil.getChildOfType(arrayCreationExpression, PhpElementTypes.HASH_ARRAY_ELEMENT) != null ||
        PhpPsiUtil.getChildOfType(arrayCreationExpression, PhpElementTypes.ARRAY_VALUE) != null) {
      builder.append("...");
    }
    builder.append(isShort ? "]" : ")");
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    // Base, then index, each visited separately; a missing index gives brackets with nothing
    // inside, e.g. "$a[]".
    PsiElement value = expression.getValue_2();

    if (value != null) {
      value.accept(this);
    }

    builder.append("[");
    PsiElement index = expression.getIndex();

    if (index != null) {
      index.accept(this);
    }

    builder.append("]");
  }

  @Override
  public void visitPhpParameterList(ParameterList parameterList) {
    // Parameters are never shown, only marked with "..." when there is at least one.
    if (parameterList.getParameters().length > 0) {
      builder.append("...");
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    // Whitespace is collapsed and trimmed so a multi-line literal fits on one line; content over
    // 23 characters is cut to 23 with an ellipsis, keeping its last 3 characters.
    String content = StringUtil.trim(StringUtil.collapseWhiteSpace(expression.getContents()));

    builder.append(expression.isSingleQuote() ? "'" : "\"");
    builder.append(StringUtil.shortenTextWithEllipsis(content, 23, 3));
    builder.append(expression.isSingleQuote() ? "'" : "\"");
  }

  @Override
  public void visitPhpFunction(Function function) {
    // Only a closure recognised as a short arrow function gets the "fn(...)=>..." form; all other
    // functions render as "function(...){...}", and no body is visited.
    if (function.isClosure() && FunctionImpl.isShortArrowFunction(function)) {
      builder.append("fn(");
      if (function.getParameters().length > 0) {
        builder.append("...");
      }
      builder.append(")=>...");
    }
    else {
      builder.append("function(");
      if (function.getParameters().length > 0) {
        builder.append("...");
      }
      builder.append("){...}");
    }
  }

  /**
   * Only the condition is rendered; the body is always "{...}".
   */
  public void visitPhpIf(If ifExpression) {
    builder.append("if (");

    PhpPsiElement condition = ifExpression.getCondition();
    if (null != condition) {
      condition.accept(this);
    }

    builder.append(") {...}");
  }

  public void visitPhpFor(For forStatement) {
    builder.append("for (");

    // Only the first initial expression is shown; the rest of the header is "...".
    PhpPsiElement firstElement = ArrayUtil.getFirstElement(forStatement.getInitialExpressions());
    if (null != firstElement) {
      firstElement.accept(this);
    }

    builder.append("...) {...}");
  }

  public void visitPhpWhile(While whileExpression) {
    builder.append("while (");

    PhpPsiElement condition = whileExpression.getCondition();
    if (null != condition) {
      condition.accept(this);
    }

    builder.append(") {...}");
  }

  public void visitPhpDoWhile(DoWhile doWhile) {
    final PhpPsiElement condition = doWhile.getCondition();

    builder.append("do {...} while (");

    if (null != condition) {
      condition.accept(this);
    }

    builder.append(")");
  }

  public void visitPhpSwitch(PhpSwitch phpSwitch) {
    builder.append("switch (");

    PsiElement argument = phpSwitch.getArgument();
    if (null != argument) {
      argument.accept(this);
    }

    builder.append(") {...}");
  }

  @Override
  public void visitPhpForeach(ForeachStatement foreach) {
    builder.append("foreach (");

    PsiElement element = foreach.getArray();
    if (element != null) {
      element.accept(this);
    }

    builder.append("...) {...}");
  }

  /**
   * Nothing inside a try statement is visited.
   */
  public void visitPhpTry(Try tryStatement) {
    builder.append("try {...}");
  }

  @Override
  public void visitPhpMatchExpression(PhpMatchExpression match) {
    final PhpExpression expression = match.getArgument();
    builder.append("match (");

    if (expression != null) {
      expression.accept(this);
    }

    builder.append(") {...}");
  }

  @Override
  public void visitPhpThrowExpression(PhpThrowExpression throwExpression) {
    final PhpExpression expression = throwExpression.getArgument();
    builder.append("throw ");

    if (expression != null) {
      expression.accept(this);
    }
  }

  public void visitPhpReturn(PhpReturn phpReturn) {
    PsiElement returnValue = phpReturn.getArgument();

    // With no argument this yields "return;", and with one "return $x;".
    builder.append("return");

    if (null != returnValue) {
      builder.append(" ");
      returnValue.accept(this);
    }

    builder.append(";");
  }

  /**
   * Left empty so whitespace adds nothing to the output.
   */
  public void visitWhiteSpace(@NotNull PsiWhiteSpace whitespace) {
  }

  @NotNull
  public static String getTrimmedText(@NotNull PsiElement element, int maxLength, int suffixLength) {
    final PhpTrimRendererVisitor trimRendererVisitor = new PhpTrimRendererVisitor(maxLength, suffixLength);
    element.accept(trimRendererVisitor);
    return trimRendererVisitor.toString();
  }
}
