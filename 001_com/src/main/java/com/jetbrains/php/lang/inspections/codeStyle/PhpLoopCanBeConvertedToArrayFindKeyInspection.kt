/*
 * Flags a foreach over an array that has a key variable, whose body is a single if without else or
 * elseif branches that returns that key, and which is followed by a statement accepted by
 * isReturnNull. It offers a fix that rewrites the loop as an array_find_key call. The visitor
 * checks the loop shape on each foreach, and isReturnKey checks the returned value. The nested
 * quick fix only supplies the function name to its base class, which does the rewrite.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertLoopToArrayCheckFunctionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpLoopCanBeConvertedToArrayFindKeyInspection : PhpInspection(), DumbAware {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {

            override fun visitPhpForeach(foreach: ForeachStatement) {
                // Loops without a key variable are skipped, since the value returned inside the
                // loop must be that key.
                val key = foreach.key ?: return
                if (!isForeachWithArray(foreach)) return

                val body = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement)
                if (body is If && body.elseBranch == null && body.elseIfBranches.size == 0) {
                    val ifStatementBody = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(body.statement)
                    if (!isReturnKey(ifStatementBody, key.name)) return
                    // Only the first following Statement sibling is examined, and it is null when
                    // nothing follows the loop.
                    if (!isReturnNull(PhpPsiUtil.getNextSiblingByCondition(foreach, Statement.INSTANCEOF) as Statement?)) return
                } else {
                    return
                }

                holder.registerProblem(foreach.firstChild, PhpBundle.message("inspection.loop.can.be.converted.to.arrayfindkey"),
                                       PhpConvertLoopToArrayCheckFindKeyQuickFix)
            }
        }
    }

    /**
     * A bare return has no argument and yields false, as does any statement that is not a return.
     */
    private fun isReturnKey(statement: Statement?, keyName: String): Boolean = when (statement) {
        is PhpReturn -> statement.argument?.let { PhpLoopCanBeConvertedToArrayFilterInspection.isVariableWithName(it, keyName) } ?: false
        else -> false
    }

    object PhpConvertLoopToArrayCheckFindKeyQuickFix : PhpBaseConvertLoopToArrayCheckFunctionQuickFix() {

        override fun getFamilyName(): @IntentionFamilyName String {
            return PhpBundle.message("quickfix.convert.loop.to.arrayfindkey")
        }

        override fun getArrayFunctionName(): String = "array_find_key"
    }

    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840
}
