/*
 * Runs Symfony importmap console commands for the quick fixes and finishes the installation
 * afterwards. runImportMapCommand finds bin/console, puts its path in front of the command and
 * starts the process. A listener watches the output to pick the error message. On a zero exit code
 * it calls downloadLibraryIfNeeded, then the caller's postActivity, and then restarts highlighting
 * for the file. downloadLibraryIfNeeded refreshes the vendor directory and import map and commits
 * the import map document. It then downloads a module's URL when getUrl reports that the import
 * map entry has neither a path nor a downloaded_to value.
 */
package com.intellij.symfony.asset.mapper

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.lang.javascript.inspections.DownloadLibraryQuickFix
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.symfony.SymfonyBundle
import java.util.concurrent.Callable

/**
 * Called from the process-terminated callback; it blocks on synchronous read actions and
 * invokeAndWait.
 */
private fun downloadLibraryIfNeeded(project: Project, moduleName: String) {
    val assetManager = SymfonyAssetMapperManager.getInstance(project)
    // The vendor directory is refreshed asynchronously and recursively; the import map is
    // refreshed synchronously before it is read below.
    VfsUtil.markDirtyAndRefresh(true, true, true, assetManager.assetsVendorDir)
    VfsUtil.markDirtyAndRefresh(false, false, false, assetManager.importMap)

    val importMapJsonDocument = ReadAction.nonBlocking(Callable {
        assetManager.importMap?.let { VirtualFileUtil.findDocument(it) }
    }).executeSynchronously()
    if (importMapJsonDocument != null) {
        // The commit makes the PSI match the import map document before getUrl reads the modules.
        ApplicationManager.getApplication().invokeAndWait { PsiDocumentManager.getInstance(project).commitDocument(importMapJsonDocument) }
    }

    val url = ReadAction.nonBlocking(Callable {
        getUrl(project, moduleName)
    }).executeSynchronously() ?: return
    val downloadLibraryQuickFix = DownloadLibraryQuickFix()
    val fileEditorManager = FileEditorManager.getInstance(project)
    downloadLibraryQuickFix.download(fileEditorManager.selectedTextEditor, project, null, url, ".js")
}

internal fun runImportMapCommand(file: PsiFile, project: Project, moduleName: String, command: MutableList<String>, postActivity: () -> Unit) {
    val symfonyConsoleFile = SymfonyAssetMapperManager.getInstance(project).findFile("bin/console")
    if (symfonyConsoleFile == null) {
        val notification = Notification("Symfony Asset Mapper", SymfonyBundle.message("symfony.asset.mapper.symfony.runtime.is.missing"), NotificationType.ERROR)
        Notifications.Bus.notify(notification)
        return
    }

    // For example, ["importmap:require", "lodash"] becomes ["/project/bin/console",
    // "importmap:require", "lodash"].
    symfonyConsoleFile.canonicalPath?.let { command.add(0, it) }
    val commandLine = GeneralCommandLine(command)
    val handler = OSProcessHandler(commandLine)

    // Captured and replaced by the listener if the output reports that Symfony Runtime is missing;
    // shown only on a non-zero exit code.
    var message = SymfonyBundle.message("symfony.asset.mapper.unable.install.module", moduleName)
    handler.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            val text = event.text
            if (text.contains("Symfony Runtime is missing")) {
                message = SymfonyBundle.message("symfony.asset.mapper.symfony.runtime.is.missing")
            }
            super.onTextAvailable(event, outputType)
        }

        override fun processTerminated(event: ProcessEvent) {
            // On failure, the follow-up steps below are skipped.
            if (event.exitCode != 0) {
                val notification = Notification("Symfony Asset Mapper", message, NotificationType.ERROR)
                Notifications.Bus.notify(notification)
                return
            }

            downloadLibraryIfNeeded(project, moduleName)
            postActivity()
            DaemonCodeAnalyzer.getInstance(project).restart(file)
        }
    })

    handler.startNotify()
    // In unit tests the call blocks until the process ends, so the listener's work is done when
    // this function returns.
    if (ApplicationManager.getApplication().isUnitTestMode) {
        handler.waitFor()
    }
}

fun getUrl(project: Project, moduleName: String): String? {
    // Unknown modules yield null.
    val moduleInfo = SymfonyAssetMapperManager.getInstance(project).getModules()[moduleName] ?: return null
    return if (moduleInfo["path"] == null && moduleInfo["downloaded_to"] == null) {
        moduleInfo["url"] as? String
    } else {
        null
    }
}
