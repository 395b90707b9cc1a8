// Stand-in for the platform's feedback form block: one part of a survey form.
package com.intellij.platform.feedback.dialog.uiBlocks

interface FeedbackBlock
