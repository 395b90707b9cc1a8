// Stand-in for the platform's TextEditorHighlightingPassRegistrar: the project's highlighting pass factories, each
// under an id, with the passes it runs after.
package com.intellij.codeHighlighting;

import java.util.ArrayList;
import java.util.List;

public class TextEditorHighlightingPassRegistrar {
  private final List<TextEditorHighlightingPassFactory> myFactories = new ArrayList<>();

  /** Registers the factory; returns the id its passes get. */
  public synchronized int registerTextEditorHighlightingPass(TextEditorHighlightingPassFactory factory, int[] runAfterCompletionOf,
                                                             int[] runAfterStartingOf, boolean runIntentionsPassAfter, int forcedPassId) {
    myFactories.add(factory);
    return forcedPassId > 0 ? forcedPassId : myFactories.size();
  }
}
