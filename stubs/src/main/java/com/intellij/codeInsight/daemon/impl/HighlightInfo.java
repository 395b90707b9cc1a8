// Stand-in for the platform's HighlightInfo: one highlight of a file (a range, its kind and severity, the text
// shown for it and the fixes offered), made through its Builder.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public final class HighlightInfo {
  public final HighlightInfoType type;
  public final int startOffset;
  public final int endOffset;
  private final String myDescription;
  private final HighlightSeverity mySeverity;
  private final List<IntentionAction> myFixes;
  /** The colour key the highlight is shown with instead of its type's, or null. */
  public TextAttributesKey forcedTextAttributesKey;
  /** The colours the highlight is shown with instead of its key's, or null. */
  public com.intellij.openapi.editor.markup.TextAttributes forcedTextAttributes;

  private HighlightInfo(HighlightInfoType type, int startOffset, int endOffset, String description, HighlightSeverity severity,
                        List<IntentionAction> fixes) {
    this.type = type;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    myDescription = description;
    mySeverity = severity;
    myFixes = fixes;
  }

  public static Builder newHighlightInfo(HighlightInfoType type) {
    return new Builder(type);
  }

  public String getDescription() {
    return myDescription;
  }

  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  public List<IntentionAction> getFixes() {
    return myFixes;
  }

  public static final class Builder {
    private final HighlightInfoType myType;
    private TextRange myRange;
    private String myDescription;
    private HighlightSeverity mySeverity;
    private final List<IntentionAction> myFixes = new ArrayList<>();
    private TextAttributesKey myTextAttributesKey;
    private com.intellij.openapi.editor.markup.TextAttributes myTextAttributes;

    private Builder(HighlightInfoType type) {
      myType = type;
      mySeverity = type.getSeverity();
    }

    public Builder range(PsiElement element) {
      myRange = element.getTextRange();
      return this;
    }

    public Builder range(TextRange range) {
      myRange = range;
      return this;
    }

    public Builder descriptionAndTooltip(String description) {
      myDescription = description;
      return this;
    }

    public Builder textAttributes(TextAttributesKey key) {
      myTextAttributesKey = key;
      return this;
    }

    public Builder textAttributes(com.intellij.openapi.editor.markup.TextAttributes attributes) {
      myTextAttributes = attributes;
      return this;
    }

    public Builder severity(HighlightSeverity severity) {
      mySeverity = severity;
      return this;
    }

    public Builder registerFix(IntentionAction action, List<?> options, String displayName, TextRange fixRange, HighlightDisplayKey key) {
      // This stub keeps only the action; the platform also keeps the fix's options, display name,
      // range and key.
      myFixes.add(action);
      return this;
    }

    /** The highlight, or null when no range was given. */
    public HighlightInfo create() {
      if (myRange == null) return null;
      HighlightInfo info = new HighlightInfo(myType, myRange.getStartOffset(), myRange.getEndOffset(), myDescription, mySeverity, List.copyOf(myFixes));
      info.forcedTextAttributesKey = myTextAttributesKey;
      info.forcedTextAttributes = myTextAttributes;
      return info;
    }

    /** The highlight; a range must have been given. */
    public HighlightInfo createUnconditionally() {
      if (myRange == null) throw new IllegalStateException("no range given for the highlight");
      return create();
    }
  }
}
