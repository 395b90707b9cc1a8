/*
 * Wraps the statement around the flagged element in a try/catch using the shared try/catch
 * surrounder. The caret is first moved to the document start; the range that the surrounder
 * returns is then selected and scrolled to.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ElseIf
import com.jetbrains.php.lang.psi.elements.PhpCase
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.surroundWith.PhpTryCatchSurrounder

class PhpSurroundWithTryCatchQuickFix(element: PsiElement) : LocalQuickFixAndIntentionActionOnPsiElement(element) {
    override fun getText(): String = PhpBundle.message("php.surround.with.try.catch.quick.fix")

    override fun getFamilyName(): String = text

    override fun invoke(project: Project, psiFile: PsiFile, editor: Editor?, element: PsiElement, endElement: PsiElement) {
        // The nearest enclosing Statement is used, adjusted so that a branch is never wrapped on
        // its own.
        val statement = findStatement(element)

        val caretModel = editor?.caretModel
        caretModel?.moveToLogicalPosition(LogicalPosition(0, 0))

        // An editor is required here; the surrounder receives the single statement and returns the
        // text range used for the selection below.
        val range = PhpTryCatchSurrounder().surroundElements(project, editor!!, arrayOf(statement))!!
        if (caretModel != null) {
            editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
            editor.selectionModel.setSelection(range.startOffset, range.endOffset)
        }
    }

    private fun findStatement(element: PsiElement): Statement {
        var statement = PhpPsiUtil.getParentByCondition<PsiElement>(element, false, Statement.INSTANCEOF) as Statement
        // An elseif or case branch cannot stand alone inside a try, so its parent (the whole if or
        // switch) is surrounded instead.
        if (statement is ElseIf || statement is PhpCase) {
            statement = statement.parent as Statement
        }

        return statement
    }
}
