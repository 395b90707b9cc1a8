// Stand-in for the platform's AnnotationHolder: where an annotator starts the annotations it reports.
package com.intellij.lang.annotation;

public interface AnnotationHolder {
  /** Starts an annotation shown with the message; it is reported when its builder is created. */
  AnnotationBuilder newAnnotation(HighlightSeverity severity, String message);

  /** Starts an annotation with no message (e.g. plain highlighting). */
  AnnotationBuilder newSilentAnnotation(HighlightSeverity severity);

  AnnotationSession getCurrentAnnotationSession();
}
