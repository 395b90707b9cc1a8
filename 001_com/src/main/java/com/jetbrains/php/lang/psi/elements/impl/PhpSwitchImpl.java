/*
 * PSI node for a switch statement. The switched value is the first PHP child unless that child is
 * already a case, and the cases are the PhpCase children. getCases and getDefaultCase both scan
 * getAllCases and split it by the CASE_DEFAULT element type. The default case therefore appears in
 * getAllCases and in getDefaultCase, but never in getCases.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A switch statement: the value and its cases (the default one among them).
 */
public class PhpSwitchImpl extends StatementImpl implements PhpSwitch {
  public PhpSwitchImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpPsiElement getArgument() {
    PhpPsiElement first = getFirstPsiChild();
    // If the first PHP child is a case, the value is absent, and null is returned instead of that
    // case.
    return first instanceof PhpCase ? null : first;
  }

  @Override
  public PhpCase @NotNull [] getAllCases() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, PhpCase.class).toArray(new PhpCase[0]);
  }

  @Override
  public PhpCase @NotNull [] getCases() {
    List<PhpCase> result = new ArrayList<>();
    // Keeps source order and drops every case whose node has the CASE_DEFAULT type.
    for (PhpCase c : getAllCases()) if (!isDefault(c)) result.add(c);
    return result.toArray(new PhpCase[0]);
  }

  @Override
  public @Nullable PhpCase getDefaultCase() {
    // The first case of the default type is returned, and any later one is ignored.
    for (PhpCase c : getAllCases()) if (isDefault(c)) return c;
    return null;
  }

  private static boolean isDefault(PhpCase c) {
    return c.getNode() != null && c.getNode().getElementType() == PhpElementTypes.CASE_DEFAULT;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpSwitch(this);
  }
}
