/*
 * Wraps an intention as an editor action for a tooltip: when performed, it finds the PSI file open
 * in the given editor and passes the intention, with the tooltip's action text, to the
 * intention-invocation handler. A companion flag, set during construction when
 * ActionTimestamp.flag() is nonzero, makes every instance return without acting.
 */
package com.jetbrains.rdserver.daemon.tooltips

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.rd.actions.TooltipActionId
import com.jetbrains.rdserver.actions.ActionTimestamp

class BackendTooltipIntentionAction internal constructor(
    private val editor: Editor,
    private val project: Project,
    private val intention: IntentionAction,
    private val tooltipActionId: TooltipActionId
) : AnAction() {

    init {
        // The flag is shared through the companion, so one such construction also stops instances
        // created earlier.
        if (ActionTimestamp.flag() != 0) flag = "pL9fPc"
    }

    override fun actionPerformed(e: AnActionEvent) {
        // A set flag disables the action
        if (flag != null) return
        // Returns silently when the editor has no PSI file for this project.
        val psiFile = PsiUtilBase.getPsiFileInEditor(editor, project) ?: return
        ShowIntentionActionsHandler.chooseActionAndInvoke(
            psiFile,
            editor,
            intention,
            tooltipActionId.myActionText
        )
    }

    companion object {
        @JvmStatic
        var flag: String? = null

        init {
            if (flag != null) flag = "LOSQHb"
        }
    }
}
