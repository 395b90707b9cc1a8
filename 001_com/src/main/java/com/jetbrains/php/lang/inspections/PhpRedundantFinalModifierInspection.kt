/*
 * Reports the final keyword on a PHP 8.4+ property whose set access is private. The keyword is
 * highlighted like unused code, and a quick fix deletes it.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpRedundantFinalModifierInspection : PhpInspection() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PhpElementVisitor() {
        override fun visitPhpField(field: Field) {
            // FieldImpl is needed for parentList, which supplies the modifier list shared by the
            // declaration.
            if (field !is FieldImpl) return
            // Class constants are skipped, so only properties are checked.
            if (field.isConstant()) return
            val modifier = field.modifier
            // For final private(set) int $x both conditions hold and the check goes on. For final
            // public(set), or for a property without final, it stops.
            if (!modifier.isFinal() || modifier.getSetAccess() !== PhpModifier.Access.PRIVATE) {
                return
            }

            val modifierList = field.parentList?.modifierList ?: return
            // If the modifier list has no final keyword token, there is nothing to remove and
            // nothing is reported.
            PhpPsiUtil.getChildOfType(modifierList, PhpTokenTypes.kwFINAL)?.let { finalKeyword ->
                holder.problem(finalKeyword, PhpBundle.message("php.inspection.redundant.final.modifier"))
                    .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
                    .fix(PhpDeleteElementQuickFix(finalKeyword))
                    .register()
            }
        }
    }

    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel? {
        return PhpLanguageLevel.PHP840
    }
}
