// Stand-in for the platform's thanks-for-feedback notification (sent after a survey, which the host never shows).
package com.intellij.platform.feedback.impl.notification

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

class ThanksForFeedbackNotification(content: String) : Notification("Feedback In IDE", "", content, NotificationType.INFORMATION)
