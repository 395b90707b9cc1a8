/*
 * Decides where the Symfony survey may run, and builds the notification and dialog it uses. The
 * IDE check, the deadline and the EAP flag do not depend on any project. The extra condition looks
 * at one project's Composer packages. Both builders take their texts from
 * SymfonySupportSurveyBundle.
 */
package com.jetbrains.php.feedback

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.feedback.InIdeFeedbackSurveyConfig
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.SystemDataJsonSerializable
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification
import com.intellij.util.PlatformUtils
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService

import java.time.Month

import kotlinx.datetime.LocalDate

class SymfonySupportSurveyConfig : InIdeFeedbackSurveyConfig {
  override val surveyId = "symfony_support_survey"

  override val lastDayOfFeedbackCollection: LocalDate = LocalDate(2024, Month.JUNE, 4)

  /**
   * False, so release builds qualify as well as EAP builds.
   */
  override val requireIdeEAP: Boolean = false

  override fun checkIdeIsSuitable(): Boolean {
    return PlatformUtils.isPhpStorm()
  }

  /**
   * True only if some Composer package installed in the project is named exactly
   * symfony/framework-bundle; a project with no packages yields false.
   */
  override fun checkExtraConditionSatisfied(project: Project): Boolean {
    val installedPackages = ComposerInstalledPackagesService.getAllInstalledPackages(project)
    return installedPackages.any {
      it.name() == "symfony/framework-bundle"
    }
  }

  override fun updateStateAfterDialogClosedOk(project: Project) {

  }

  override fun createFeedbackDialog(project: Project, forTest: Boolean): BlockBasedFeedbackDialog<out SystemDataJsonSerializable> {
    // The registry flag decides test mode; forTest is used only as the default when that key is
    // not defined.
    return SymfonySupportSurveyDialog(project, Registry.`is`("php.symfony.plugin.feedback.form.test", forTest))
  }

  override fun createNotification(project: Project, forTest: Boolean): RequestFeedbackNotification {
    return RequestFeedbackNotification("Feedback In IDE",
                                       SymfonySupportSurveyBundle.message("notification.symfony.support.request.title"),
                                       SymfonySupportSurveyBundle.message("notification.symfony.support.request.content"))
  }

  override fun updateStateAfterNotificationShowed(project: Project) {
  }
}
