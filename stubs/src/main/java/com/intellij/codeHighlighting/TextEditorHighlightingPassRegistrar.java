// Stand-in for the platform's TextEditorHighlightingPassRegistrar: the project's highlighting pass factories, each
// under an id, with the passes it runs after.
package com.intellij.codeHighlighting;

import java.util.ArrayList;
import java.util.List;

public class TextEditorHighlightingPassRegistrar {
  /** Where a factory's passes go among the others: first, last, or before or after the pass of an id. */
  public enum Anchor {FIRST, LAST, BEFORE, AFTER}

  private final List<TextEditorHighlightingPassFactory> myFactories = new ArrayList<>();

  /** Registers the factory; returns the id its passes get. */
  public synchronized int registerTextEditorHighlightingPass(TextEditorHighlightingPassFactory factory, int[] runAfterCompletionOf,
                                                             int[] runAfterStartingOf, boolean runIntentionsPassAfter, int forcedPassId) {
    // The run-after ids and flags are ignored here; the platform orders passes by them.
    myFactories.add(factory);
    return forcedPassId > 0 ? forcedPassId : myFactories.size();
  }

  /** Registers the factory at the anchor (first ones run before the others); returns the id its passes get. */
  public synchronized int registerTextEditorHighlightingPass(TextEditorHighlightingPassFactory factory, Anchor anchor, int anchorPassId,
                                                             boolean needAdditionalIntentionsPass, boolean inPostHighlightingPass) {
    if (anchor == Anchor.FIRST) myFactories.add(0, factory);
    else myFactories.add(factory);
    return myFactories.size();
  }
}
