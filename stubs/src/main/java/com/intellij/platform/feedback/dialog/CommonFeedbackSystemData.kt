// Stand-in for the platform's common feedback system data: the operating system and Java runtime a report would name.
package com.intellij.platform.feedback.dialog

class CommonFeedbackSystemData(val osVersion: String, val javaVersion: String) : SystemDataJsonSerializable {
  companion object {
    fun getCurrentData(): CommonFeedbackSystemData =
      CommonFeedbackSystemData("${System.getProperty("os.name")} ${System.getProperty("os.version")}", System.getProperty("java.version"))
  }
}
