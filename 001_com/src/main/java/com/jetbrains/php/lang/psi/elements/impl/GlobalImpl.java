/*
 * Implements the PSI element for a PHP global statement. It reports its variable children and
 * routes visitors to the global hook. A static helper inserts a variable just before the
 * statement's last child, adding a comma first when a variable already comes before it.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class GlobalImpl extends StatementImpl implements Global {
  public GlobalImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpGlobal(this);
  }

  @Override
  public Variable[] getVariables() {
    return findChildrenByClass(Variable.class);
  }

  public static void addVariable(@NotNull Global global, @NotNull Variable variable) {
    Project project = variable.getProject();

    // find last variable declaration
    PsiElement anchor = global.getLastChild(); // ";"
    // Searching backward from the last child for a VARIABLE node decides whether a separator is
    // needed; with none found, no leading comma is written.
    PsiElement prevVar = PsiTreeUtil.findSiblingBackward(anchor, PhpStubElementTypes.VARIABLE, null);
    if (prevVar != null) {
      global.addBefore(PhpPsiElementFactory.createComma(project), anchor);
    }

    global.addBefore(variable, anchor);
  }
}
