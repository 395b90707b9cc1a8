/*
 * An editor action that adds property hooks to fields of the class at the caret. It reuses the
 * field-accessor handler for picking fields but performs the edit through the shared intention,
 * returning no accessor data. It is enabled only for a class that is neither an interface nor an
 * enum and that has at least one own field the intention accepts.
 */
package com.jetbrains.php.lang.actions.generation

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.codeInsight.actions.CodeInsightAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.intentions.PhpAddPropertyHooksIntention
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData
import com.jetbrains.php.lang.psi.PhpCodeEditUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpClass

class PhpGeneratePropertyHooksAction : CodeInsightAction() {
    companion object {
        /**
         * One shared instance serves both the availability check and the handler.
         */
        val addPropertyHooksIntention: PhpAddPropertyHooksIntention = PhpAddPropertyHooksIntention()
    }

    override fun isValidForFile(project: Project, editor: Editor, psiFile: PsiFile): Boolean {
        // If no class is found at the caret, the elvis operator yields false.
        return PhpCodeEditUtil.findClassAtCaret(editor, psiFile)?.takeIf { !it.isInterface && !it.isEnum }
            ?.ownFields?.any { addPropertyHooksIntention.isElementApplicable(it) } ?: false
    }

    override fun getHandler(): CodeInsightActionHandler = object : PhpGenerateFieldAccessorHandlerBase() {
        override fun createAccessors(targetClass: PhpClass, field: PsiElement): Array<PhpAccessorMethodData> {
            if (field !is Field) return arrayOf()

            // The intention edits the field directly.
            addPropertyHooksIntention.invoke(field)

            // Returning an empty array hands no accessor methods back to the base handler.
            return arrayOf()
        }

        override fun isSelectable(phpClass: PhpClass, field: Field): Boolean {
            // This applies the same test as isValidForFile, so the offered fields match the ones
            // that enabled the action.
            return addPropertyHooksIntention.isElementApplicable(field)
        }

        override fun getErrorMessage(): String {
            return PhpBundle.message("no.fields.to.generate.property.hooks.for")
        }

        override fun containsSetters(): Boolean {
            return false
        }
    }
}
