// Stand-in for the platform's block-based feedback dialog with an e-mail field (the host shows none).
package com.intellij.platform.feedback.dialog

import com.intellij.openapi.project.Project

abstract class BlockBasedFeedbackDialogWithEmail<T : SystemDataJsonSerializable>(project: Project?, forTest: Boolean) :
  BlockBasedFeedbackDialog<T>(project, forTest)
