// Stand-in for the platform's XLineBreakpoint: a breakpoint on a line (0-based) of a file.
package com.intellij.xdebugger.breakpoints;

import org.jetbrains.annotations.NotNull;

public interface XLineBreakpoint<P extends XBreakpointProperties> extends XBreakpoint<P> {
  int getLine();

  String getFileUrl();

  String getPresentableFilePath();

  @NotNull
  @Override
  XLineBreakpointType<P> getType();
}
