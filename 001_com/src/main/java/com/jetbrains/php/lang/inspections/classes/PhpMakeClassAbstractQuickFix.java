/*
 * Quick fix that makes the enclosing PHP class abstract by inserting an abstract keyword token
 * taken from a parsed snippet. The class name is only used for the displayed fix name.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMakeClassAbstractQuickFix extends PsiUpdateModCommandQuickFix {
  private final String myClassName;

  public PhpMakeClassAbstractQuickFix(String className) {
    myClassName = className;
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("intention.name.make.abstract", myClassName);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("php.make.class.abstract.quick.fix.family.name");
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // Finds the PhpClass around the element the fix was invoked on; if there is none, nothing
    // changes.
    PhpClass phpClass = PhpPsiUtil.getParentOfClass(element, false, PhpClass.class);
    if (phpClass == null) return;
    // Parses a throwaway snippet just to obtain a real abstract keyword token that can be inserted
    // into the PSI tree.
    PsiElement text = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwABSTRACT, "<?php abstract class A{}");
    // Inserting before the class keyword turns "class Foo" into "abstract class Foo", after any
    // modifiers that come before the keyword.
    phpClass.addBefore(text, PhpPsiUtil.getChildOfType(phpClass, PhpTokenTypes.kwCLASS));
  }
}
