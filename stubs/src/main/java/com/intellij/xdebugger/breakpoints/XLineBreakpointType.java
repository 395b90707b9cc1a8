// Stand-in for the platform's XLineBreakpointType: a kind of breakpoint put on lines of files, with its variants.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XLineBreakpointType<P extends XBreakpointProperties> extends XBreakpointType<XLineBreakpoint<P>, P> {
  protected XLineBreakpointType(@NotNull String id, @NotNull String title) {
    super(id, title);
  }

  @Nullable
  public abstract P createBreakpointProperties(@NotNull VirtualFile file, int line);

  public boolean canPutAt(@NotNull VirtualFile file, int line, @NotNull Project project) {
    return false;
  }

  @Override
  public String getDisplayText(XLineBreakpoint<P> breakpoint) {
    return breakpoint.getPresentableFilePath() + ":" + (breakpoint.getLine() + 1);
  }

  public List<? extends AnAction> getAdditionalPopupMenuActions(@NotNull XLineBreakpoint<P> breakpoint, @Nullable XDebugSession currentSession) {
    return Collections.emptyList();
  }

  @NotNull
  public List<? extends XLineBreakpointVariant> computeVariants(@NotNull Project project, @NotNull XSourcePosition position) {
    return Collections.emptyList();
  }

  /** The variants, computed in the background: here as a promise already resolved with {@link #computeVariants}. */
  @NotNull
  public org.jetbrains.concurrency.Promise<List<? extends XLineBreakpointVariant>> computeVariantsAsync(@NotNull Project project,
                                                                                                      @NotNull XSourcePosition position) {
    return org.jetbrains.concurrency.Promises.resolvedPromise(computeVariants(project, position));
  }

  /**
   * One way of putting a breakpoint of this type at a position.
   */
  public abstract class XLineBreakpointVariant {
    @NotNull
    public abstract String getText();

    @Nullable
    public abstract Icon getIcon();

    @Nullable
    public abstract TextRange getHighlightRange();

    @Nullable
    public abstract P createProperties();
  }
}
