/*
 * Runs the project's chosen external PHP formatter over the files being committed, as a commit
 * check that may change them. The commit dialog shows a checkbox bound to the persisted
 * shouldReformat flag, plus a link to the quality tool settings. isEnabled turns the check on only
 * when that flag is set and a formatter is selected. runCheck moves to a background dispatcher and
 * calls runExternalFormatterForChangedFiles. That method validates the configuration, drops
 * blacklisted files, launches the tool process, waits up to the configured timeout, and refreshes
 * the files so the commit reads the reformatted content. Errors are logged or notified and never
 * block the commit.
 */
package com.jetbrains.php.tools.quality

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.intellij.openapi.vcs.changes.ui.BooleanCommitOption
import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.checkin.CommitCheck
import com.intellij.openapi.vcs.checkin.CommitInfo
import com.intellij.openapi.vcs.checkin.CommitProblem
import com.intellij.openapi.vcs.checkin.committedVirtualFiles
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.progress.withProgressText
import com.jetbrains.php.PhpBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhpExternalFormatterCheckinHandler(val project: Project) : CheckinHandler(), CommitCheck, DumbAware {
  /**
   * Looked up from the project service on every access, so the checkbox and isEnabled always read
   * the current persisted value.
   */
  private val settings: PhpExternalFormatterCheckinHandlerState
    get() {
      return project.service<PhpExternalFormatterCheckinHandlerState>()
    }

  override fun getBeforeCheckinConfigurationPanel(): RefreshableOnComponent {
    // The checkbox reads and writes shouldReformat through the property reference, and the
    // trailing lambda opens the quality tool settings page when the link is clicked.
    return BooleanCommitOption.createLink(
      project,
      this,
      false,
      PhpBundle.message("php.commit.checkin.run.external.formatter"),
      settings::shouldReformat,
      PhpBundle.message("php.commit.checkin.configure.external.formatter")
    ) { _, _ -> ShowSettingsUtil.getInstance().showSettingsDialog(project, QualityToolCommonConfigurable::class.java) }
  }

  /**
   * Each early return leaves the files untouched. That happens when no formatter is selected, when
   * the stored configuration fails validation, when there is no reformat tool or blacklist, or
   * when every file is blacklisted.
   */
  private fun runExternalFormatterForChangedFiles(project: Project, files: Array<VirtualFile>) {
    if (!isExternalFormatterSelected(project)) {
      return
    }
    // The validated configuration is kept because its timeout bounds the wait for the process
    // further down.
    val selectedExternalFormatterConfiguration = PhpExternalFormatterPanel.validateConfiguration(project)
    ?: return
    val (qualityToolReformatFile, blackList) = QualityToolExternalFormatter.getQualityToolReformatFileToBlackList(project)!!
    if (qualityToolReformatFile == null || blackList == null) {
      return
    }
    // Blacklisted files are skipped; for example, with three committed files of which one is
    // blacklisted, only the other two are passed to the tool.
    val allowedToReformatFiles = files.filterNot { blackList.containsFile(it) }.toTypedArray()
    if (allowedToReformatFiles.isEmpty()) {
      return
    }
    val handler = qualityToolReformatFile.getProcessHandler(project, *allowedToReformatFiles)
    // When no process can be created, the user is notified through the reformat tool instead of
    // the commit silently continuing.
    if (handler == null) {
      qualityToolReformatFile.notifyAboutProcessCreationProblem(project)
      return
    }

    // The listener is attached before startNotify so that the termination event cannot be missed.
    handler.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) {
        // Any non-zero exit code is treated as a failed run and shown as an error notification,
        // but the commit still proceeds.
        if (event.exitCode != 0) {
          val notification = QualityToolExternalFormatter.NOTIFICATION_GROUP.get().createNotification(
            PhpBundle.message("php.commit.checkin.could.not.run.external.formatter"),
            NotificationType.ERROR
          )
          Notifications.Bus.notify(notification, project)
        }
        // All committed files, blacklisted ones included, are marked dirty and refreshed
        // synchronously, so the virtual file system picks up the formatter's on-disk changes
        // before the commit reads them.
        VfsUtil.markDirtyAndRefresh(false, false, false, *files)
        // The listener detaches itself after handling the single termination event.
        handler.removeProcessListener(this)
      }
    })
    handler.startNotify()
    // Blocks the current thread until the process ends or the configured timeout elapses, which is
    // why runCheck switches to Dispatchers.Default first.
    handler.waitFor(selectedExternalFormatterConfiguration.timeout)
  }

  override fun getExecutionOrder(): CommitCheck.ExecutionOrder {
    // Classifies this check as one that modifies files, so it is ordered together with other
    // file-changing commit checks.
    return CommitCheck.ExecutionOrder.MODIFICATION
  }

  override fun isEnabled(): Boolean {
    return settings.shouldReformat && isExternalFormatterSelected(project)
  }

  /**
   * Always returns null, so the check never reports a commit problem; a failure only reaches the
   * log or a notification.
   */
  override suspend fun runCheck(commitInfo: CommitInfo): CommitProblem? {
    val files = commitInfo.committedVirtualFiles.toTypedArray()
    withContext(Dispatchers.Default) {
      withProgressText(PhpBundle.message("php.commit.checkin.progress.text.reformatting.code.with.external.formatter")) {
        // Exceptions from the formatter run are logged rather than propagated, so a failure while
        // setting up the tool cannot abort the commit.
        runCatching { runExternalFormatterForChangedFiles(project, files) }.getOrLogException(LOG)
      }
    }
    return null
  }

  companion object {
    @NlsSafe
    private val LOG = Logger.getInstance(PhpExternalFormatterCheckinHandlerFactory::class.java)
  }
}
