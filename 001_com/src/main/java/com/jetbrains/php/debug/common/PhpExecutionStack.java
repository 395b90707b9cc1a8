/*
 * Exposes a fixed list of PHP stack frames to the debugger as an execution stack with an empty
 * display name, with the first list element as the top frame.
 */
package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.frame.XExecutionStack;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhpExecutionStack extends XExecutionStack {

  private final List<? extends PhpStackFrame> myStackFrames;

  public PhpExecutionStack(List<? extends PhpStackFrame> stackFrames) {
    super("");
    myStackFrames = stackFrames;
  }

  @Override
  public @Nullable PhpStackFrame getTopFrame() {
    return !myStackFrames.isEmpty() ? myStackFrames.get(0) : null;
  }

  @Override
  public void computeStackFrames(int firstFrameIndex, XStackFrameContainer container) {
    // Frames from firstFrameIndex to the end are sent in one batch, and true marks the list as
    // complete. An index equal to the size sends an empty list.
    container.addStackFrames(myStackFrames.subList(firstFrameIndex, myStackFrames.size()), true);
  }
}
