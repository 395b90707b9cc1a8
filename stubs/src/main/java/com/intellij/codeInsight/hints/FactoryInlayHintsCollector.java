// Stand-in for the platform's FactoryInlayHintsCollector: a collector with a presentation factory for its editor.
package com.intellij.codeInsight.hints;

import com.intellij.codeInsight.hints.presentation.PresentationFactory;
import com.intellij.openapi.editor.Editor;

public abstract class FactoryInlayHintsCollector implements InlayHintsCollector {
  private final PresentationFactory myFactory;

  protected FactoryInlayHintsCollector(Editor editor) {
    myFactory = new PresentationFactory(editor);
  }

  public PresentationFactory getFactory() {
    return myFactory;
  }
}
