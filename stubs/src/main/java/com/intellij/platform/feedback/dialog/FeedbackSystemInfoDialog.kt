// Stand-in for the platform's feedback system-info dialog: the host shows no feedback dialogs.
package com.intellij.platform.feedback.dialog

import com.intellij.openapi.project.Project

fun showFeedbackSystemInfoDialog(project: Project?, systemInfoData: CommonFeedbackSystemData) {
}
