/*
 * Changes a PHP method's modifiers by replacing its modifier list with one parsed from a throwaway
 * method declaration. applyFix climbs from the flagged element to the enclosing Method and hands
 * it to changeMethodModifier, which other code can also call directly. The two constants are
 * ready-made instances for public static and public non-static targets.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeMethodModifiersQuickFix extends PsiUpdateModCommandQuickFix {
  public static final LocalQuickFix CHANGE_TO_PUBLIC_STATIC =
    new PhpChangeMethodModifiersQuickFix(PhpModifier.PUBLIC_IMPLEMENTED_STATIC);

  public static final LocalQuickFix CHANGE_TO_PUBLIC =
    new PhpChangeMethodModifiersQuickFix(PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC);

  /**
   * Target modifier set; when null, getName falls back to a generic text and the parsed
   * declaration gets no modifier prefix.
   */
  private final @Nullable PhpModifier myModifier;

  public PhpChangeMethodModifiersQuickFix(@Nullable PhpModifier modifier) {
    myModifier = modifier;
  }

  @NotNull
  @Override
  public @Nls String getName() {
    return myModifier != null
           ? PhpBundle.message("change.method.modifiers.to.0", myModifier.toString())
           : PhpBundle.message("php.change.method.modifiers.quick.fix.text");
  }

  @NotNull
  @Override
  public @Nls String getFamilyName() {
    return PhpBundle.message("php.change.method.modifiers.quick.fix.family.name");
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    Method method = PhpPsiUtil.getParentOfClass(element, false, Method.class);
    if (method == null) {
      return;
    }

    changeMethodModifier(method, myModifier);
  }

  public static void changeMethodModifier(@NotNull Method method, PhpModifier modifier) {
    // A method with no modifier-list child is left unchanged.
    final PsiElement oldModifierList = PhpPsiUtil.getChildByCondition(method, PhpModifierList.class::isInstance);
    if (oldModifierList == null) {
      return;
    }

    // The modifier's text goes in front of a dummy declaration named foo, and the first child of
    // the parsed method is used as the new modifier list. Only that list is copied into the real
    // method, so the dummy name and empty body are thrown away.
    String methodText = (modifier != null ? modifier.toString() : "") + " function foo();";
    final PsiElement newModifierList = PhpPsiElementFactory.createMethod(method.getProject(), methodText).getFirstChild();
    oldModifierList.replace(newModifierList);
  }
}
