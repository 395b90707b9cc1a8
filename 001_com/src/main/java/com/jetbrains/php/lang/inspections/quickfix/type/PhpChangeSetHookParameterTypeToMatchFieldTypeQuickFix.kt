/*
 * Replaces the declared type of a set hook's first parameter with a given inferred type. It
 * changes an existing declaration only; a parameter with no type, or a hook with no parameter, is
 * left unchanged.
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
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration
import com.jetbrains.php.lang.psi.resolve.types.PhpType

class PhpChangeSetHookParameterTypeToMatchFieldTypeQuickFix(val inferredType: PhpType) : PsiUpdateModCommandQuickFix() {
    override fun applyFix(
        project: Project,
        element: PsiElement,
        updater: ModPsiUpdater
    ) {
        // The walk up accepts only a set hook and stops at the enclosing Field, so get hooks and
        // elements outside a hook are ignored.
        val setHook = PhpPsiUtil.getParentByCondition<PsiElement>(
            element,
            PhpPropertyHook.IS_SET_HOOK,
            Field.INSTANCEOF
        ) as? PhpPropertyHook ?: return

        val parameter: Parameter = setHook.getParameter(0) ?: return
        val declaration: PhpTypeDeclaration = parameter.typeDeclaration ?: return

        // The new declaration is built from the type's string form; for example, the inferred type
        // `int` yields a parameter type `int` that replaces the old one.
        val newDeclaration = PhpPsiElementFactory.createParameterType(project, inferredType.toString())
        declaration.replace(newDeclaration)
    }

    override fun getFamilyName(): String {
        // The inferred type is passed into the message, so the family name shows the target type.
        return PhpBundle.message("quick.fix.change.set.hook.parameter.type.to.match.field.type", inferredType)
    }
}
