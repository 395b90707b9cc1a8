// Stand-in for the platform's in-IDE survey type: a survey offered inside the IDE, as its configuration says.
package com.intellij.platform.feedback

class InIdeFeedbackSurveyType<T : InIdeFeedbackSurveyConfig>(val config: T)
