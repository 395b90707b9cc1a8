/*
 * Unwraps a try statement by removing one of its catch clauses, chosen by index. If that is the
 * only clause and there is no finally block, the whole try is dissolved and its body's statements
 * are kept in its place.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl

class PhpDeleteCatchClauseQuickFix(private val toDelete: Int) : PsiUpdateModCommandQuickFix() {
    override fun getFamilyName(): String = PhpBundle.message("php.delete.catch.clause.quick.fix")

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
        val tryStatement = PhpPsiUtil.getParentByCondition<Try>(element) { it is Try } ?: return

        val catches = tryStatement.catchClauses
        // An index at or past the current clause count leaves the code unchanged.
        if (toDelete >= catches.size) return

        // PHP requires a try to have at least one catch or a finally, so deleting the last catch
        // alone would leave invalid code.
        if (catches.size == 1 && tryStatement.finallyBlock == null) {
            val parent = tryStatement.parent ?: return
            val statement = tryStatement.statement ?: return
            if (statement.children.isNotEmpty()) {
                val first: PhpPsiElement = statement.firstPsiChild!!
                // Steps back from the group's last child to the last PHP element, so the copied
                // range runs from the first to the last inner statement.
                val last: PhpPsiElement = PhpPsiElementImpl.findPrevPhpPsiElement(statement.lastChild)!!
                // The body is copied in front of the try before the try is deleted, so an empty
                // body just removes the try.
                parent.addRangeBefore(first, last, tryStatement)
            }
            tryStatement.delete()
        } else {
            catches[toDelete].delete()
        }
    }
}
