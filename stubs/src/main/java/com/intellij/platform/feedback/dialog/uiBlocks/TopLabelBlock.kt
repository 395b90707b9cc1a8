// Stand-in for the platform's top label block: the heading of a survey form.
package com.intellij.platform.feedback.dialog.uiBlocks

class TopLabelBlock(val label: String) : FeedbackBlock
