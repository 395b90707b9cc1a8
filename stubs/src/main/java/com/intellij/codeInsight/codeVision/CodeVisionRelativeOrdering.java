// Stand-in for the platform's CodeVisionRelativeOrdering: where a code vision provider's hints stand beside another's.
package com.intellij.codeInsight.codeVision;

public abstract class CodeVisionRelativeOrdering {
  /** Before the hints of the provider with the given id. */
  public static final class CodeVisionRelativeOrderingBefore extends CodeVisionRelativeOrdering {
    private final String myId;

    public CodeVisionRelativeOrderingBefore(String id) {
      myId = id;
    }

    public String getId() {
      return myId;
    }
  }
}
