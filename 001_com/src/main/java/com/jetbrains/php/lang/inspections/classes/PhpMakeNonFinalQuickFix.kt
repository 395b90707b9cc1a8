/*
 * Removes the final keyword from a field, a promoted constructor parameter or a property hook. The
 * companion's getFinalKeyword finds the token, and invoke deletes it, doing nothing when the
 * lookup returns null. invoke works on the element it is handed, not on the stored constructor
 * property, which only picks the family name.
 */
package com.jetbrains.php.lang.inspections.classes

import com.intellij.lang.tree.util.children
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpModifierList
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl

class PhpMakeNonFinalQuickFix(val element: PsiElement) : PsiUpdateModCommandAction<PsiElement>(element) {
  override fun getFamilyName(): String {
    // Any element that is not a Field, promoted parameters included, gets the property-hook
    // wording.
    return when (element) {
      is Field -> PhpBundle.message("php.make.field.non.final.quick.fix.family.name")
      else -> PhpBundle.message("php.make.property.hook.non.final.quick.fix.family.name")
    }
  }

  override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
    getFinalKeyword(element)?.delete()
  }

  companion object {
    fun getFinalKeyword(element: PsiElement): PsiElement? {
      // Promoted parameters are searched for a final token among their direct children, so they
      // never reach the modifier-list lookup below.
      if (element is PhpPromotedFieldParameterImpl) {
        return PhpPsiUtil.getChildOfType(element, PhpTokenTypes.kwFINAL)
      }

      // A field's modifiers sit on its parent list. A hook is searched only when its first child
      // is a modifier list. Every other element yields null.
      val modifierList = when (element) {
        is Field -> element.parentList?.modifierList
        is PhpPropertyHook -> element.firstChild as? PhpModifierList
        else -> null
      }

      // Matches the direct child whose text is exactly "final". A null at any step makes the
      // result null.
      return modifierList?.node?.children()?.find { it.text == "final" }?.psi
    }
  }
}
