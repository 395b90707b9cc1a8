// Stand-in for the platform's feedback survey (registered under com.intellij.feedbackSurvey): a survey and the type
// that says when it is offered. The host offers no survey: it shows and sends nothing.
package com.intellij.platform.feedback

abstract class FeedbackSurvey {
  abstract val feedbackSurveyType: InIdeFeedbackSurveyType<out InIdeFeedbackSurveyConfig>
}
