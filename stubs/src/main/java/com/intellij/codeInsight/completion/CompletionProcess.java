// Stand-in for the platform's CompletionProcess: a completion that is running in an editor.
package com.intellij.codeInsight.completion;

public interface CompletionProcess {
  /** Whether it popped up by itself while typing, rather than being asked for. */
  boolean isAutopopupCompletion();
}
