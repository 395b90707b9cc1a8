// Stand-in for the platform's block-based feedback dialog: a survey form of blocks with a title, whose answers would
// go to a ticket. The host shows no survey and sends nothing: init() builds no window.
package com.intellij.platform.feedback.dialog

import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock

abstract class BlockBasedFeedbackDialog<T : SystemDataJsonSerializable>(protected val myProject: Project?, protected val forTest: Boolean) {
  protected open val myFeedbackJsonVersion: Int = 1
  protected abstract val myFeedbackReportId: String
  protected abstract val myTitle: String
  protected abstract val myBlocks: List<FeedbackBlock>
  protected abstract val mySystemInfoData: T
  protected abstract val myShowFeedbackSystemInfoDialog: () -> Unit
  protected abstract val zendeskTicketTitle: String
  protected abstract val zendeskFeedbackType: String

  protected open fun shouldAutoCloseZendeskTicket(): Boolean = true

  protected open fun showThanksNotification() {
  }

  protected fun init() {
  }
}
