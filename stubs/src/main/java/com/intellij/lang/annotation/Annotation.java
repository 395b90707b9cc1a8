// Stand-in for the platform's Annotation: one annotation an annotator reported (its range, severity, message, colour
// key and fixes).
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.openapi.editor.colors.TextAttributesKey;

import java.util.List;

public final class Annotation {
  private final int myStartOffset;
  private final int myEndOffset;
  private final HighlightSeverity mySeverity;
  private final String myMessage;
  private final TextAttributesKey myTextAttributes;
  private final List<CommonIntentionAction> myFixes;
  private final boolean myFileLevel;

  public Annotation(int startOffset, int endOffset, HighlightSeverity severity, String message, TextAttributesKey textAttributes,
                    List<CommonIntentionAction> fixes, boolean fileLevel) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
    mySeverity = severity;
    myMessage = message;
    myTextAttributes = textAttributes;
    myFixes = List.copyOf(fixes);
    myFileLevel = fileLevel;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  /** The message shown for it; null for a silent annotation. */
  public String getMessage() {
    return myMessage;
  }

  /** The colour key it paints its range with; null for the severity's own colours. */
  public TextAttributesKey getTextAttributes() {
    return myTextAttributes;
  }

  public List<CommonIntentionAction> getFixes() {
    return myFixes;
  }

  public boolean isFileLevelAnnotation() {
    return myFileLevel;
  }
}
