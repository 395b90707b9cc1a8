package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "match ($x) { 1, 2 => 'low', default => 'high' }".
 */
public class PhpMatchExpressionImpl extends PhpExpressionImpl implements PhpMatchExpression {
  public PhpMatchExpressionImpl(ASTNode node) {
    super(node);
  }

  /** The expression in parentheses. */
  @Override
  public @Nullable PhpExpression getArgument() {
    // The first expression child in text order, which is the value in parentheses.
    return findChildByClass(PhpExpression.class);
  }

  /** The arms with conditions, in their order (the default arm is not among them). */
  @Override
  public @NotNull List<PhpMatchArm> getMatchArms() {
    // The default arm is dropped by its type alone, wherever it stands; the other arms keep their
    // order.
    return ContainerUtil.filter(getAllMatchArms(), arm -> !(arm instanceof PhpDefaultMatchArm));
  }

  /** Every arm, the default one too, in their order. */
  public @NotNull List<PhpMatchArm> getAllMatchArms() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, PhpMatchArm.class);
  }

  /** The conditions of every arm, in their order. */
  public static @NotNull List<PhpExpression> getAllConditions(@NotNull PhpMatchExpression matchExpression) {
    // Goes through getMatchArms, so the default arm adds no conditions. An arm without conditions
    // adds nothing.
    return ContainerUtil.flatMap(matchExpression.getMatchArms(), PhpMatchArm::getConditions);
  }

  @Override
  public @Nullable PhpDefaultMatchArm getDefaultMatchArm() {
    // The first default arm child, or null when the match has none.
    return PsiTreeUtil.getChildOfType(this, PhpDefaultMatchArm.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpMatchExpression(this);
  }
}
