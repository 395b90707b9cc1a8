/*
 * Supplies the commit handler that runs the external formatter, but only in PhpStorm; other IDEs
 * get the platform's no-op handler. isExternalFormatterSelected is the shared test that the
 * handler uses to decide whether any formatter is configured.
 */
package com.jetbrains.php.tools.quality

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory
import com.intellij.util.PlatformUtils

/**
 * Contributes the external formatter option to the VCS checkin options to run the external formatter upon commit.
 */
class PhpExternalFormatterCheckinHandlerFactory : CheckinHandlerFactory() {
  override fun createHandler(panel: CheckinProjectPanel, commitContext: CommitContext): CheckinHandler =
    if (PlatformUtils.isPhpStorm()) PhpExternalFormatterCheckinHandler(panel.project) else CheckinHandler.DUMMY
}

/**
 * Returns true for any stored formatter choice other than NO.
 */
internal fun isExternalFormatterSelected(project: Project): Boolean {
  val selectedFormatter = QualityToolsExternalFormatterConfiguration.getInstance(project).externalFormatter
  return selectedFormatter != QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO
}
