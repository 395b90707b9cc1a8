// Stand-in for the platform's CompletionService: knows the completion running in an editor. This host shows no
// completion lists in editors (its complete command runs the contributors once), so none is running.
package com.intellij.codeInsight.completion;

public class CompletionService {
  private static final CompletionService INSTANCE = new CompletionService();

  public static CompletionService getCompletionService() {
    return INSTANCE;
  }

  /** The completion running in an editor; none here. */
  public CompletionProcess getCurrentCompletion() {
    return null;
  }
}
