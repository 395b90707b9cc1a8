// Stand-in for the platform's XExecutionStack: the frames of one thread, handed out to a container.
package com.intellij.xdebugger.frame;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XExecutionStack {
  private final String myDisplayName;

  protected XExecutionStack(@NotNull String displayName) {
    myDisplayName = displayName;
  }

  @NotNull
  public final String getDisplayName() {
    return myDisplayName;
  }

  @Nullable
  public abstract XStackFrame getTopFrame();

  public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);

  public interface XStackFrameContainer {
    void addStackFrames(@NotNull List<? extends XStackFrame> stackFrames, boolean last);

    /**
     * An error is dropped by default here, but each platform container must implement
     * errorOccurred.
     */
    default void errorOccurred(@NotNull String errorMessage) {
    }
  }
}
