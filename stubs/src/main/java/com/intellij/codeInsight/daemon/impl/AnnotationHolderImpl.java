// Stand-in for the platform's AnnotationHolderImpl: collects the annotations that annotators report during one pass over
// a file; an annotation's range is the element being annotated unless its builder names another.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public class AnnotationHolderImpl extends ArrayList<Annotation> implements AnnotationHolder {
  private final AnnotationSession mySession;
  private PsiElement myCurrentElement;

  public AnnotationHolderImpl(AnnotationSession session) {
    mySession = session;
  }

  /** Runs the annotator on the element; what it reports without a range of its own covers the element. */
  public void runAnnotatorWithContext(PsiElement element, Annotator annotator) {
    myCurrentElement = element;
    try {
      annotator.annotate(element, this);
    }
    finally {
      myCurrentElement = null;
    }
  }

  @Override
  public AnnotationBuilder newAnnotation(HighlightSeverity severity, String message) {
    return new Builder(severity, message);
  }

  @Override
  public AnnotationBuilder newSilentAnnotation(HighlightSeverity severity) {
    return new Builder(severity, null);
  }

  @Override
  public AnnotationSession getCurrentAnnotationSession() {
    return mySession;
  }

  private final class Builder implements AnnotationBuilder {
    private final HighlightSeverity mySeverity;
    private final String myMessage;
    private TextRange myRange;
    private TextAttributesKey myKey;
    private boolean myFileLevel;
    private final List<CommonIntentionAction> myFixes = new ArrayList<>();

    private Builder(HighlightSeverity severity, String message) {
      if (myCurrentElement == null) throw new IllegalStateException("An annotation is made only while an annotator runs");
      mySeverity = severity;
      myMessage = message;
      myRange = myCurrentElement.getTextRange();
    }

    @Override
    public AnnotationBuilder range(TextRange range) {
      myRange = range;
      return this;
    }

    @Override
    public AnnotationBuilder range(ASTNode node) {
      return range(node.getTextRange());
    }

    @Override
    public AnnotationBuilder range(PsiElement element) {
      return range(element.getTextRange());
    }

    @Override
    public AnnotationBuilder withFix(CommonIntentionAction fix) {
      myFixes.add(fix);
      return this;
    }

    @Override
    public AnnotationBuilder textAttributes(TextAttributesKey key) {
      myKey = key;
      return this;
    }

    /**
     * The attributes are dropped in this stub, so the annotation is shown with its key alone; in
     * the platform these attributes override the key's.
     */
    @Override
    public AnnotationBuilder enforcedTextAttributes(TextAttributes attributes) {
      return this;
    }

    @Override
    public AnnotationBuilder needsUpdateOnTyping(boolean value) {
      return this;
    }

    @Override
    public AnnotationBuilder fileLevel() {
      myFileLevel = true;
      return this;
    }

    /**
     * Ignored in this stub, so the annotation stays on its range; in the platform it is drawn
     * after the end of the line.
     */
    @Override
    public AnnotationBuilder afterEndOfLine() {
      return this;
    }

    @Override
    public void create() {
      add(new Annotation(myRange.getStartOffset(), myRange.getEndOffset(), mySeverity, myMessage, myKey, myFixes, myFileLevel));
    }
  }
}
