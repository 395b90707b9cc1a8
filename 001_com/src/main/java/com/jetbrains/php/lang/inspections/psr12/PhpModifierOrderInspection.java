/*
 * Flags a class member's modifier list when abstract or final comes after the visibility keyword
 * or static, or when static comes before the visibility keyword, and offers a fix that rewrites
 * the list in canonical order. The visitor reads the list's modifier tokens in source order and
 * compares positions. The fix rebuilds the list from a text template and swaps it in for the
 * flagged one.
 */
package com.jetbrains.php.lang.inspections.psr12;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpModifierOrderInspection extends PhpInspection implements CleanupLocalInspectionTool {
  /**
   * Tokens that must come before both the visibility keyword and static.
   */
  TokenSet beforeSet = TokenSet.create(PhpTokenTypes.kwABSTRACT, PhpTokenTypes.kwFINAL);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpModifierList(PhpModifierList modifierList) {
        // Only modifier tokens are taken, in source order, so array indexes stand for written
        // positions.
        ASTNode[] children = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
        if (ArrayUtil.isEmpty(children)) return;

        // The first visibility and the first static token are the anchors for the position checks;
        // either is null when absent, and then its check is skipped.
        ASTNode visibilityNode = ContainerUtil.find(children, child -> PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(child.getElementType()));
        ASTNode staticNode = ContainerUtil.find(children, child -> PhpTokenTypes.kwSTATIC.equals(child.getElementType()));

        boolean wrongOrder = false;
        for (int i = 0; i < children.length; i++) {
          IElementType elementType = children[i].getElementType();
          // Example: "public final" gives [public, final], and final at index 1 comes after public
          // at index 0, so the order is wrong. "static public" gives static at index 0, before
          // public at index 1, so it is also wrong.
          if (beforeSet.contains(elementType) &&
              (visibilityNode != null && i > ArrayUtil.indexOf(children, visibilityNode) ||
               staticNode != null && i > ArrayUtil.indexOf(children, staticNode))
          ||
          elementType == PhpTokenTypes.kwSTATIC && visibilityNode != null && i < ArrayUtil.indexOf(children, visibilityNode)) {
            wrongOrder = true;
          }
        }

        // One problem per list, however many tokens are out of place.
        if (wrongOrder) {
          holder.problem(modifierList, PhpBundle.message("inspection.message.psr.order.modifiers.incorrect"))
            .fix(new PhpFixModifierOrderQuickFix(modifierList))
          .register();
        }
      }
    };
  }

  /**
   * Rewrites the flagged list as abstract, final, visibility, static, keeping only the modifiers
   * the original list reports.
   */
  private static final class PhpFixModifierOrderQuickFix extends PsiUpdateModCommandAction<PhpModifierList>  {

    PhpFixModifierOrderQuickFix(@NotNull PhpModifierList list) {
      super(list);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("psr.12.fix.modifiers.order");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpModifierList element, @NotNull ModPsiUpdater updater) {
      // Each present modifier adds its keyword and a trailing space, so "public final" becomes
      // "final public ".
      String builder = (element.hasAbstract() ? "abstract " : "") +
                       (element.hasFinal() ? "final " : "") +
                       (element.hasPublic() ? "public " : "") +
                       (element.hasPrivate() ? "private " : "") +
                       (element.hasProtected() ? "protected " : "") +
                       (element.hasStatic() ? "static " : "");
      // The modifiers are parsed inside a dummy method declaration, and its first child is taken
      // as the new modifier list.
      PsiElement newModifierList = PhpPsiElementFactory.createMethod(context.project(), builder + " function foo();").getFirstChild();
      element.replace(newModifierList);

    }
  }
}
