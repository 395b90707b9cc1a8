/*
 * Builds the survey dialog, with an email field from its base class, as a list of blocks. The list
 * has a heading and a rating for overall development experience. It adds two Symfony plugin
 * ratings only when that plugin is enabled. It ends with ratings for performance and reliability.
 * Answers are reported under this survey's report id along with common system data.
 */
package com.jetbrains.php.feedback

import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialogWithEmail
import com.intellij.platform.feedback.dialog.CommonFeedbackSystemData
import com.intellij.platform.feedback.dialog.showFeedbackSystemInfoDialog
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RatingBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TopLabelBlock
import com.intellij.platform.feedback.impl.notification.ThanksForFeedbackNotification

class SymfonySupportSurveyDialog(project: Project?, forTest: Boolean) : BlockBasedFeedbackDialogWithEmail<CommonFeedbackSystemData>(
  project, forTest) {
  /**
   * One above the base dialog's JSON version, so these reports carry their own version number.
   */
  override val myFeedbackJsonVersion: Int = super.myFeedbackJsonVersion + 1
  override val zendeskTicketTitle: String = "Symfony Support in-IDE Survey"
  override val zendeskFeedbackType: String = "Symfony Support in-IDE Survey"

  override fun shouldAutoCloseZendeskTicket() = false

  override val myFeedbackReportId: String = "symfony_support_ide_survey"
  /**
   * Lazy, so the system data is gathered on first access rather than when the dialog is
   * constructed.
   */
  override val mySystemInfoData: CommonFeedbackSystemData by lazy { CommonFeedbackSystemData.getCurrentData() }

  override fun showThanksNotification() {
    ThanksForFeedbackNotification(content = SymfonySupportSurveyBundle.message("notification.symfony.support.thanks.feedback.content")).notify(myProject)
  }

  override val myShowFeedbackSystemInfoDialog: () -> Unit = {
    showFeedbackSystemInfoDialog(myProject, mySystemInfoData)
  }

  override val myTitle: String = SymfonySupportSurveyBundle.message("dialog.symfony.support.survey.top.title")

  override val myBlocks: List<FeedbackBlock> = buildList {
    add(TopLabelBlock(SymfonySupportSurveyBundle.message("dialog.symfony.support.survey.title")))
    add(RatingBlock(SymfonySupportSurveyBundle.message("dialog.symfony.support.survey.dev.experience.label"), "dev_experience_rating"))

    // findId yields null if the id was never registered, and findEnabledPlugin yields null for a
    // disabled plugin. Either way the two plugin-specific ratings are left out, so the dialog has
    // five blocks instead of seven.
    val symfonySupportEnabledPlugin = PluginId.findId("fr.adrienbrault.idea.symfony2plugin")?.let {
      PluginManager.getInstance().findEnabledPlugin(it)
    }
    if (symfonySupportEnabledPlugin != null) {
      add(RatingBlock(SymfonySupportSurveyBundle.message("dialog.symfony.support.survey.symfony.plugin.experience.label"), "symfony_plugin_experience_rating"))
      add(RatingBlock(SymfonySupportSurveyBundle.message("dialog.symfony.support.survey.feature.fullness.label"), "symfony_plugin_feature_fullness_rating"))
    }

    add(RatingBlock(SymfonySupportSurveyBundle.message("dialog.symfony.support.survey.performance.label"), "performance_rating"))
    add(RatingBlock(SymfonySupportSurveyBundle.message("dialog.symfony.support.survey.reliability"), "reliability_rating"))
  }

  /**
   * Kotlin runs this block after the properties above, so myTitle and myBlocks already hold values
   * when the base class's init() sets up the dialog.
   */
  init {
    init()
  }
}
