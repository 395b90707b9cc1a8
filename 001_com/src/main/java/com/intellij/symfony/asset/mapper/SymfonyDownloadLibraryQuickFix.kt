/*
 * Quick fix that downloads a JavaScript file from a fixed URL and then restarts code analysis. It
 * borrows its family name and download routine from the JavaScript DownloadLibraryQuickFix.
 */
package com.intellij.symfony.asset.mapper

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.lang.javascript.inspections.DownloadLibraryQuickFix
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

internal class SymfonyDownloadLibraryQuickFix(private val url: String) : PsiUpdateModCommandQuickFix() {
    override fun getFamilyName(): String {
        return DownloadLibraryQuickFix().familyName
    }

    /**
     * The fix fetches a remote file instead of editing PSI, so there is nothing to show as a
     * preview.
     */
    override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo {
        return IntentionPreviewInfo.EMPTY
    }


    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
        val downloadLibraryQuickFix = DownloadLibraryQuickFix()
        val fileEditorManager = FileEditorManager.getInstance(project)
        // The element and updater are ignored; the URL from the constructor is downloaded with a
        // ".js" extension against the selected editor.
        downloadLibraryQuickFix.download(
            fileEditorManager.selectedTextEditor, project, null, url, ".js"
        )
        val daemonCodeAnalyzer = DaemonCodeAnalyzer.getInstance(project)
        // The restart makes inspections run again so they can see the downloaded library.
        daemonCodeAnalyzer.restart()
    }

}
