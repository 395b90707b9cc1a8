/*
 * Makes a property's declared type match the return type of its get hook. It finds the hook around
 * the element, takes the hook's field, and either replaces the field's existing type declaration
 * or inserts a new one in front of the field.
 */
package com.jetbrains.php.lang.inspections.quickfix.type

import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.resolve.types.PhpType

class PhpChangeFieldTypeToMatchGetHookReturnType(val getHookReturnType: PhpType) : PsiUpdateModCommandQuickFix() {
    override fun applyFix(
        project: Project,
        element: PsiElement,
        updater: ModPsiUpdater
    ) {
        // The upward search stops at a Field, so only an element inside a hook qualifies;
        // otherwise nothing changes.
        val hook = PhpPsiUtil.getParentByCondition<PsiElement>(element, PhpPropertyHook.INSTANCEOF, Field.INSTANCEOF) as? PhpPropertyHook ?: return
        val field = hook.containingField ?: return

        // Any array type, e.g. `string[]`, becomes plain `array`, because a property declaration
        // can only state `array`.
        val type = if (PhpType.isArray(getHookReturnType)) PhpType.ARRAY else getHookReturnType
        val newTypeDeclaration = PhpPsiElementFactory.createFieldType(project, type.toString())

        if (field.typeDeclaration != null) {
            field.typeDeclaration!!.replace(newTypeDeclaration)
        } else {
            // Without a declaration, the new type is inserted as a sibling just before the field
            // in its parent.
            field.parent.addBefore(newTypeDeclaration, field)
        }
    }

    override fun getFamilyName(): String {
        return PhpBundle.message("quick.fix.change.field.type.to.match.get.hook.return.type")
    }

}
