/*
 * Wraps the stopped script's frames in the one execution stack the debugger UI asks for; the stack
 * is built once in the constructor, and both getters read that same instance.
 */
package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XSuspendContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The script stopped: its one execution stack, top frame first.
 */
public class PhpSuspendContext extends XSuspendContext {
  private final PhpExecutionStack myExecutionStack;

  public PhpSuspendContext(@NotNull List<? extends PhpStackFrame> stackFrames) {
    myExecutionStack = new PhpExecutionStack(stackFrames);
  }

  @Override
  public @NotNull XExecutionStack getActiveExecutionStack() {
    return myExecutionStack;
  }

  @Nullable
  public PhpStackFrame<?> getTopFrame() {
    // Null is allowed here, so callers must check the frame before using it.
    return myExecutionStack.getTopFrame();
  }
}
