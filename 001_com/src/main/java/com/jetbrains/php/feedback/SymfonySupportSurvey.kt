/*
 * Registers an in-IDE feedback survey whose rules for when it appears and what it shows all come
 * from SymfonySupportSurveyConfig.
 */
package com.jetbrains.php.feedback

import com.intellij.platform.feedback.FeedbackSurvey
import com.intellij.platform.feedback.InIdeFeedbackSurveyConfig
import com.intellij.platform.feedback.InIdeFeedbackSurveyType

class SymfonySupportSurvey : FeedbackSurvey() {
  override val feedbackSurveyType: InIdeFeedbackSurveyType<InIdeFeedbackSurveyConfig> = InIdeFeedbackSurveyType(SymfonySupportSurveyConfig())
}
