/*
 * Removes one exception type, chosen by clause and type index, from a multi-catch clause such as
 * `catch (A | B $e)`, along with the `|` next to it so the list stays well formed. Indexes that no
 * longer fit the current clauses or types make the fix do nothing.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Try

class PhpDeleteExceptionQuickFix(
    private val clauseToDelete: Int,
    private val exceptionToDelete: Int
) : PsiUpdateModCommandQuickFix() {

    override fun getFamilyName(): String = PhpBundle.message("php.delete.exception.quick.fix")

    override fun applyFix(
        project: Project,
        element: PsiElement,
        updater: ModPsiUpdater
    ) {
        val tryStatement = PhpPsiUtil.getParentByCondition<Try>(element) { it is Try } ?: return

        val catches = tryStatement.catchClauses
        if (clauseToDelete >= catches.size) return

        val c = catches[clauseToDelete]
        val caughtExceptions = c.exceptionTypes

        if (exceptionToDelete >= caughtExceptions.size) return
        // The type list is copied to a list so it can be indexed, and the chosen entry is expected
        // to be a class reference.
        val caughtException = caughtExceptions.toList()[exceptionToDelete] as ClassReference

        // A following pipe is tried first. For `A | B`, deleting A removes `A | ` (type, pipe and
        // one trailing whitespace), leaving `B`.
        var pipe = PhpPsiUtil.getNextSiblingIgnoreWhitespace(caughtException, true)
        if (PhpPsiUtil.isOfType(pipe, PhpTokenTypes.opBIT_OR)) {
            val nextSibling = if (PhpPsiUtil.isOfType(pipe!!.nextSibling, TokenType.WHITE_SPACE)) pipe.nextSibling else pipe
            c.deleteChildRange(caughtException, nextSibling)
        } else {
            // The last type has no following pipe, so the preceding one is used: deleting B from
            // `A | B` removes ` | B`. A sole type has no pipe on either side and is not deleted.
            pipe = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(caughtException, true)
            if (PhpPsiUtil.isOfType(pipe, PhpTokenTypes.opBIT_OR)) {
                val prevSibling = if (PhpPsiUtil.isOfType(pipe!!.prevSibling, TokenType.WHITE_SPACE)) pipe.prevSibling else pipe
                c.deleteChildRange(prevSibling, caughtException)
            }
        }
    }
}
