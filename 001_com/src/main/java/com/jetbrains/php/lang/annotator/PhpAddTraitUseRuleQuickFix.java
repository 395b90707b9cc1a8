package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;

import org.jetbrains.annotations.NotNull;

/**
 * Names a trait in a class's trait use. On an alias rule whose method several used traits hold ("m as n;"), the rule is
 * made to take the method of this trait ("T::m as n;"); on an insteadof rule that names a trait the class does not use,
 * "use T;" is added to the class.
 */
public class PhpAddTraitUseRuleQuickFix extends PsiUpdateModCommandAction<PsiElement> {
  private final String myTraitName;

  public PhpAddTraitUseRuleQuickFix(@NotNull String traitName) {
    super(PsiElement.class);
    myTraitName = traitName;
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", myTraitName);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    PhpTraitUseRule rule = PhpPsiUtil.getParentOfClass(element, false, PhpTraitUseRule.class);
    MethodReference original = rule == null ? null : rule.getOriginalReference();
    // Only an alias rule whose original method has a name is rewritten here; any other rule falls
    // through to adding a "use".
    if (rule != null && rule.getAlias() != null && original != null && original.getName() != null) {
      // A rule parses only inside a class's use block, so a throwaway class is built. Trait T,
      // method m and alias n give "class A { use T { T::m as n; } }".
      PhpTraitUseRule sample = PhpPsiElementFactory.createFromText(
        context.project(), PhpTraitUseRule.class,
        "class A { use " + myTraitName + " { " + myTraitName + "::" + original.getName() + " as " + rule.getAlias() + "; } }");
      // Only the method reference is swapped for "T::m"; the rest of the rule stays as written.
      if (sample != null && sample.getOriginalReference() != null) original.replace(sample.getOriginalReference());
      // This returns even when the sample has no reference, so an alias rule never gets a new
      // "use".
      return;
    }
    PhpClass phpClass = PhpPsiUtil.getParentOfClass(element, PhpClass.class);
    // The import goes right after the class's "{"; a class without one is left unchanged.
    PsiElement openingBrace = phpClass == null ? null : PhpPsiUtil.getChildOfType(phpClass, PhpTokenTypes.chLBRACE);
    if (openingBrace != null) {
      phpClass.addAfter(PhpPsiElementFactory.createTraitClassImport(context.project(), myTraitName), openingBrace);
    }
  }
}
