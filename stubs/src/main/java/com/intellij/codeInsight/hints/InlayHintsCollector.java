// Stand-in for the platform's InlayHintsCollector: visits a file's elements and puts the hints they call for into the sink.
package com.intellij.codeInsight.hints;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public interface InlayHintsCollector {
  /** Whether the walk goes on. */
  boolean collect(PsiElement element, Editor editor, InlayHintsSink sink);
}
