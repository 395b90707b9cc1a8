/*
 * Declares a missing property for a field reference by finding the enclosing class and delegating
 * the whole change to PhpAddPropertyQuickFix.doFix, together with the project and the updater.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddPropertyQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

/**
 * In case a non-existing property is accessed in the class code,
 * suggest declaring the property
 */
public final class PhpDeclarePropertyIntention extends PhpUndefinedInConstructorIntentionBase {

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull FieldReference reference, @NotNull ModPsiUpdater updater) {
    PhpClass klazz = PhpPsiUtil.getParentOfClass(reference, false, PhpClass.class);
    // With no enclosing class the action changes nothing.
    if (klazz != null) {
      PhpAddPropertyQuickFix.doFix(context.project(), reference, klazz, updater);
    }
  }

  @Override
  public @NotNull String getFamilyName() {
    return getFamilyNameText();
  }

  @IntentionFamilyName
  public static String getFamilyNameText() {
    return PhpBundle.message("intention.declare.missing.property");
  }
}
