/*
 * Applying this quick fix passes the flagged element's file and project, the module name, a copy
 * of the command and the callback to runImportMapCommand. The family name is the text given at
 * construction, and the preview is always empty rather than simulated.
 */
package com.intellij.symfony.asset.mapper

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class SymfonyImportModuleQuickFix(private val moduleName: String, @IntentionFamilyName private val text: String, private val command: List<String>, private val postActivity: () -> Unit) : PsiUpdateModCommandQuickFix() {

    override fun getFamilyName(): String {
        return text
    }

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
        val containingFile = element.containingFile
        val project = element.project
        // toMutableList builds a new list, so the callee can change it without altering the
        // command this fix keeps for later applications.
        runImportMapCommand(containingFile, project, moduleName, command.toMutableList(), postActivity)
    }

    override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo {
        return IntentionPreviewInfo.EMPTY
    }
}
