/*
 * PSI element for a destructuring assignment, where several targets on the left of `=` receive
 * parts of the value on the right. getVariables finds the targets in one of two ways. If the first
 * child is an array literal, it reads that literal's entries. Otherwise it scans this node's own
 * children up to the `=` token. getValue returns the right-hand side.
 * getUnpackedVariablesFromMultiAssignment flattens nested destructuring into a flat list of
 * targets.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiassignmentExpressionImpl extends PhpLanguageConstructImpl implements MultiassignmentExpression {

  public MultiassignmentExpressionImpl(ASTNode node) {
    super(node);
  }

  @NotNull
  public List<PhpPsiElement> getVariables() {
    PsiElement mayBeArray = getFirstPsiChild();
    // Short `[...]` form: the targets live inside the array literal. For any other first child,
    // this node's own children are scanned instead.
    return getVariables(mayBeArray instanceof ArrayCreationExpression ? mayBeArray : this);
  }

  @NotNull
  public static List<PhpPsiElement> getVariables(PsiElement expression) {
    // Keyed entries (`k => $v`) contribute their value and other entries contribute their first
    // PSI child. Anything that is not a PhpPsiElement, including a null result, is dropped by
    // select.
    return StreamEx.of(getChildren(expression))
      .map(e -> e instanceof ArrayHashElement ? ((ArrayHashElement)e).getValue() : e.getFirstPsiChild())
      .select(PhpPsiElement.class)
      .collect(Collectors.toList());
  }

  public static List<PhpPsiElement> getChildren(PsiElement expression) {
    List<PhpPsiElement> result = new ArrayList<>();

    if (expression instanceof ArrayCreationExpression) {
      // All hash elements are added before all plain ARRAY_VALUE children, so the result groups
      // the two kinds rather than following source order.
      for (ArrayHashElement element : ((ArrayCreationExpression)expression).getHashElements()) {
        result.add(element);
      }
      PhpPsiUtil.getChildren(expression, (e) -> PhpPsiUtil.isOfType(e, PhpElementTypes.ARRAY_VALUE))
        .forEach((e) -> result.add((PhpPsiElement)e));
    }
    else {
      PsiElement anchor = expression.getFirstChild();
      // Stops at the first `=` so that right-hand side elements are never collected. Without an
      // `=` token, all children are scanned.
      while (anchor != null && !PhpPsiUtil.isOfType(anchor, PhpTokenTypes.opASGN)) {
        if (anchor instanceof PhpPsiElement) {
          if (anchor instanceof ArrayHashElement) {
            ContainerUtil.addIfNotNull(result, (ArrayHashElement)anchor);
          }
          else {
            PsiElement firstChild = anchor.getFirstChild();
            // A child that starts with the `list` keyword is flattened recursively, so a nested
            // list(...) contributes its entries rather than itself.
            if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.kwLIST)) {
              result.addAll(getChildren(anchor));
            }
            else {
              ContainerUtil.addIfNotNull(result, (PhpPsiElement)anchor);
            }
          }
        }
        anchor = anchor.getNextSibling();
      }
    }
    return result;
  }

  @Override
  @Nullable
  public PhpPsiElement getVariable() {
    // Always null: there is no single assigned variable, so callers must use getVariables.
    return null;
  }

  @Override
  public PhpPsiElement getValue() {
    PsiElement assignOperator = findChildByType(PhpTokenTypes.opASGN);
    if (assignOperator != null) {
      // The value is the first PhpPsiElement after `=`. When there is no `=` token, this method
      // returns null.
      return PhpPsiElementImpl.findNextPhpPsiElement(assignOperator);
    }
    return null;
  }

  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpMultiassignmentExpression(this);
  }

  @NotNull
  public PhpType getType() {
    // The type is reported as array regardless of the right-hand side.
    return PhpType.ARRAY;
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    return getVariables().toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public @Nullable PsiElement getParameter(int i) {
    if (i < 0) {
      return null;
    }
    // Both a negative index and an index past the end yield null.
    return ContainerUtil.getOrElse(getVariables(), i, null);
  }

  /**
   * Example: for `[[$a, $b], $c] = ...`, getVariables yields the inner array literal and $c. The
   * inner literal is expanded again, giving $a, $b, $c.
   */
  public static Collection<PhpPsiElement> getUnpackedVariablesFromMultiAssignment(MultiassignmentExpression multiassignmentExpression) {
    return getUnpackedVariablesFromShortMultiAssignment(multiassignmentExpression.getVariables());
  }


  @NotNull
  private static Collection<PhpPsiElement> getUnpackedVariablesFromShortMultiAssignment(Collection<PhpPsiElement> variables) {
    Collection<PhpPsiElement> result = new ArrayList<>();
    for (PhpPsiElement variable : variables) {
      if (PhpPsiUtil.isOfType(variable, PhpElementTypes.ARRAY_VALUE)) {
        // An ARRAY_VALUE wrapper is unwrapped to its first child, which is then re-examined so
        // that nested literals inside it are also expanded.
        result.addAll(getUnpackedVariablesFromShortMultiAssignment(Collections.singleton(variable.getFirstPsiChild())));
      }
      else if (variable instanceof ArrayCreationExpression) {
        result.addAll(getUnpackedVariablesFromShortMultiAssignment(getVariables(variable)));
      }
      else {
        result.add(variable);
      }
    }

    return result;
  }
}
