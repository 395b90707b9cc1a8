// Stand-in for the platform's ExternalAnnotator: an annotator that works in three steps: collect what it needs from a
// file (under read access), do the slow work (such as running an external tool), then turn the result into annotations.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
  /** What the batch run needs from the file; null skips it. */
  public InitialInfoType collectInformation(PsiFile file) {
    return null;
  }

  /** What the run in an editor needs from the file; null skips it. */
  public InitialInfoType collectInformation(PsiFile file, Editor editor, boolean hasErrors) {
    return collectInformation(file);
  }

  public AnnotationResultType doAnnotate(InitialInfoType collectedInfo) {
    return null;
  }

  public void apply(PsiFile file, AnnotationResultType annotationResult, AnnotationHolder holder) {
  }
}
