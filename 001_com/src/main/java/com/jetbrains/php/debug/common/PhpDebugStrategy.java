package com.jetbrains.php.debug.common;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a kind of debug session (a local script, a remote server) decides: how remote paths map to
 * local files, what the user is told when a frame's file cannot be found, and whether the session
 * ends with the connection. Disposed with its debug process.
 */
public abstract class PhpDebugStrategy implements Disposable {
  /**
   * Null when the session has no mapper.
   */
  @Nullable
  public abstract PhpPathMapper getPathMapper();

  /**
   * Whether the script's errors (and output) are printed to the debug console.
   */
  public boolean isPrintErrorOutput() {
    return true;
  }

  /**
   * Whether the debugger may stop at the first line of a script by itself (outside the project, or with no path mapping),
   * when the project's settings ask for it.
   */
  public boolean isAllowToForceBreak() {
    return true;
  }

  public boolean isStopSessionOnDisconnect() {
    // By default the session ends with the connection; a strategy that overrides this keeps the
    // session open afterwards.
    return true;
  }

  /**
   * The default ignores the callback, so mappings are treated as fixed for the session.
   */
  public void registerPathMappingsChangedCallback(@NotNull PhpDebugProcess.PathMappingsChangedCallback callback) {
  }

  public void onCannotFindPathMapper(@NotNull XCompositeNode node, @NotNull Runnable reloader) {
    // No path is known here, so the message gets an empty one. The default only shows the error
    // and never calls the reloader.
    node.setErrorMessage(PhpBundle.message("debug.process.cannot.find.path.mapping", ""));
  }

  public void onCannotFindLocalPath(@NotNull XCompositeNode node, @NotNull String remoteFilePath, Runnable reloader) {
    node.setErrorMessage(PhpBundle.message("debug.process.cannot.find.path.mapping", remoteFilePath));
  }

  public void onCannotFindLocalFile(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull String localPath,
                                    Runnable reloader) {
    node.setErrorMessage(PhpBundle.message("debug.process.cannot.find.local.file", remoteFilePath, localPath));
  }

  /**
   * By default a script outside the project is shown like any other.
   */
  public void onScriptOutsideProject(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull VirtualFile localFile,
                                     @NotNull Runnable reloader) {
  }

  public List<? extends AnAction> getAdditionalBreakpointPopupMenuActions(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint) {
    return Collections.emptyList();
  }

  @Override
  public void dispose() {
  }
}
