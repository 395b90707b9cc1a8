/*
 * Quick fix that rewrites a type declaration into disjunctive normal form, with union groups
 * joined by "|" and intersections inside them wrapped in parentheses. The replacement text is
 * built once in the constructor and shared by the presentation and invoke, so the label always
 * matches the edit.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGroupIntersectionTypesQuickFix extends PsiUpdateModCommandAction<PhpTypeDeclaration> {
  private final String myText;

  public PhpGroupIntersectionTypesQuickFix(PhpTypeDeclaration typeDeclaration) {
    super(typeDeclaration);
    // Computed eagerly from the original declaration so that later edits to the PSI do not change
    // the offered text.
    myText = createDnfTypeText(typeDeclaration);
  }

  private static String createDnfTypeText(PhpTypeDeclaration typeDeclaration) {
    // Each group from splitByUnionType is one union member. A single-element group is written
    // bare, and a larger group is joined with "&" and parenthesised, so the groups [A, B] and [C]
    // give "(A&B)|C".
    return PhpAnnotatorVisitor.splitByUnionType(typeDeclaration).stream().map(e -> e.size() == 1
                                                                                   ? ContainerUtil.getFirstItem(e).getText()
                                                                                   : '(' + StringUtil.join(e, PsiElement::getText, "&") +
                                                                                     ')').collect(Collectors.joining("|"));
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpTypeDeclaration typeDeclaration, @NotNull ModPsiUpdater updater) {
    // Relies on the declaration being a PhpTypeDeclarationImpl. The new node is created from
    // myText and replaces the old one in place.
    typeDeclaration.replace(((PhpTypeDeclarationImpl)typeDeclaration).createWithText(myText));
  }

  @Nullable
  @Override
  protected Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpTypeDeclaration element) {
    return Presentation.of(PhpBundle.message("intention.family.name.replace.with", myText));
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.group.intersection.types");
  }
}
