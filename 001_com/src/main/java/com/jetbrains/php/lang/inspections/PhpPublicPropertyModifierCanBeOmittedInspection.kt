/*
 * Flags a redundant public keyword on properties, and on parameters that are also fields, when
 * they declare a non-public set access. A quick fix deletes the keyword. The check needs PHP 8.4
 * and, being DumbAware, also runs while indexes are being built.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpPublicPropertyModifierCanBeOmittedInspection : PhpInspection(), DumbAware {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PhpElementVisitor() {
        override fun visitPhpField(field: Field) {
            checkField(field)
        }

        // Only parameters that are also Field elements go through the same check as fields.
        override fun visitPhpParameter(parameter: Parameter?) {
            if(parameter !is Field) return
            checkField(parameter)
        }

        private fun checkField(field: Field) {
            val modifier: PhpModifier = field.getModifier()
            // The null test here means the getSetAccess() call below is non-null. For example,
            // public private(set) int $x goes on, while plain public int $x stops here.
            if (!modifier.isPublic || modifier.getSetAccess() == null) {
                return
            }

            // With no visibility keyword in the source there is nothing to delete, so nothing is
            // reported.
            val visibility = FieldImpl.getVisibilityPsi(field) ?: return
            if (modifier.getSetAccess()!!.isPublic) {
                return
            }

            holder.problem(visibility, PhpBundle.message("inspection.visibility.modifier.can.be.removed"))
                .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
                .fix(PhpDeleteElementQuickFix(visibility))
                .register()
        }
    }

    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel? {
        return PhpLanguageLevel.PHP840
    }
}
