// Stand-in for the platform's rating block: a question rated on a scale, its answer under the JSON element name.
package com.intellij.platform.feedback.dialog.uiBlocks

class RatingBlock(val label: String, val jsonElementName: String) : FeedbackBlock
