// Stand-in for the platform's XLineBreakpointImpl: a breakpoint on a line (0-based) of the file at a URL; its line can be moved.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLineBreakpointImpl<P extends XBreakpointProperties>
  extends XBreakpointBase<XLineBreakpoint<P>, P, XLineBreakpointType<P>> implements XLineBreakpoint<P> {
  private final String myFileUrl;
  private int myLine;

  public XLineBreakpointImpl(@NotNull XLineBreakpointType<P> type, @NotNull String fileUrl, int line, @Nullable P properties) {
    super(type, properties);
    myFileUrl = fileUrl;
    myLine = line;
  }

  @Override
  public int getLine() {
    return myLine;
  }

  /**
   * This stub only stores the line; the platform's setter also notifies breakpoint listeners when
   * the line changes.
   */
  public void setLine(int line) {
    myLine = line;
  }

  @Override
  public String getFileUrl() {
    return myFileUrl;
  }

  @Override
  public String getPresentableFilePath() {
    return VirtualFileManager.extractPath(myFileUrl);
  }

  @Nullable
  public VirtualFile getFile() {
    return VirtualFileManager.getInstance().findFileByUrl(myFileUrl);
  }

  @Override
  public @Nullable XSourcePosition getSourcePosition() {
    return XDebuggerUtil.getInstance().createPosition(getFile(), myLine);
  }
}
