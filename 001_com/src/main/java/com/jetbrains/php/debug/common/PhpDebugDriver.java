/*
 * Defines the operations a debugger-protocol back end must supply for a PHP debug process. These
 * cover handler and breakpoint registration, stepping, resume, stop and toolbar actions. The
 * static helpers decide whether a stack frame falls under step filters. They map the frame's
 * remote file to a local path and test it against skipped files. They also test the function name
 * against skipped functions and the magic-method and constructor options. Method names are split
 * on "->" or "::" before the last segment is examined.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type parameter ties every connection-taking method to the one connection class used by the
 * matching debug process.
 */
public abstract class PhpDebugDriver<C extends PhpDebugConnection> {

  public abstract void registerHandlers(@NotNull PhpDebugProcess<C> debugProcess);

  public abstract void registerErrorOutputHandler(@NotNull PhpDebugProcess<C> debugProcess,
                                                  @NotNull PhpDebugProcess.ErrorOutputHandler handler);

  public abstract void registerBreakpoint(@NotNull C dbgpConnection,
                                          @NotNull String remoteFile,
                                          final int lineno,
                                          @Nullable String condition,
                                          @NotNull String uid,
                                          @NotNull PhpDebugProcess.RegisterBreakpointCallback callback);

  public abstract void unregisterBreakpoint(@NotNull C dbgpConnection,
                                            @NotNull String uid,
                                            @NotNull PhpDebugProcess.UnregisterBreakpointCallback callback);

  public abstract void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbarActions,
                                                 @NotNull DefaultActionGroup topToolbarActions,
                                                 @NotNull DefaultActionGroup settings,
                                                 PhpDebugProcess<C> debugProcess);

  @Nullable
  public abstract XValueMarkerProvider<? extends XValue, String> createValueMarkerProvider();

  public abstract void registerMethodBreakpoint(@NotNull C dbgpConnection,
                                                @NotNull PhpMethodBreakpointProperties properties,
                                                @NotNull PhpDebugProcess.RegisterBreakpointCallback callback);

  public abstract void registerExceptionBreakpoint(@NotNull C dbgpConnection,
                                                   @NotNull String exception,
                                                   @NotNull PhpDebugProcess.RegisterBreakpointCallback callback);

  public abstract boolean isExceptionalBreakpointSupported();

  public abstract boolean isMethodBreakpointSupported();

  public abstract boolean isConditionalBreakpointSupported(XBreakpoint<? extends XBreakpointProperties> breakpoint);

  public abstract void startStepOver(@NotNull C dbgpConnection);

  public abstract void startStepInto(@NotNull C dbgpConnection);

  public abstract void startFilteredStepInto(@NotNull PhpDebugProcess<C> debugProcess,
                                             @NotNull C dbgpConnection,
                                             PhpStepFiltersConfiguration.State filterState);

  public abstract void startSmartStepInto(@NotNull PhpDebugProcess<C> phpDebugProcess);

  public abstract void startStepOut(@NotNull C connection);

  public abstract void resume(@NotNull C dbgpConnection);

  public abstract void stop(@NotNull C dbgpConnection);

  public abstract void start(@NotNull PhpDebugProcess<C> debugProcess);

  @NotNull
  public abstract String getSessionIdName();

  @NotNull
  public abstract PhpDebugPathExtractor createPathFromUrlExtractor();

  /**
   * Returns true when a filtered step should pass over this frame.
   */
  protected static boolean isSkipped(@NotNull DbgpStackFrame frame,
                                     @NotNull PhpStepFiltersConfiguration.State filterState,
                                     @NotNull PhpDebugProcess<XdebugConnection> debugProcess) {
    String functionName = frame.functionName;
    String fileUrl = frame.remoteFileUrl;
    // A frame without a function name or file URL is never skipped, because neither the name nor
    // the file checks can run.
    if (functionName == null || fileUrl == null) {
      return false;
    }

    PhpPathMapper pathMapper = debugProcess.getPathMapper();
    boolean fileSkipped = false;
    // Without a path mapper the file check is left false, and only the name-based filters apply.
    if (pathMapper != null) {
      String localFileUrl = pathMapper.getLocalPath(fileUrl);
      // Mapped local paths can come back as "/C:/app/a.php" on Windows; trimming the slash and
      // converting gives "C:\app\a.php", matching the entries in the skipped-files set.
      if (SystemInfo.isWindows && localFileUrl != null && localFileUrl.startsWith("/")) {
        localFileUrl = FileUtil.toSystemDependentName(StringUtil.trimStart(localFileUrl, "/"));
      }

      fileSkipped = filterState.getSkippedFiles().contains(localFileUrl);
    }

    // "&&" binds tighter than "||", so each option is paired with its own test. Constructors are
    // excluded from the magic-method branch so that only the constructor option governs them.
    return filterState.isSkipMagicMethods() && isMagicMethod(functionName) && !isConstructor(functionName)
           || filterState.isSkipConstructors() && isConstructor(functionName)
           || filterState.getSkippedFunctions().contains(functionName)
           || fileSkipped;
  }

  /**
   * Tests only the last segment of the split name, so "Foo->__get" is checked as "__get".
   */
  public static boolean isMagicMethod(@NotNull String name) {
    List<String> callChain = splitMethodName(name);
    int length = callChain.size();
    if (length > 0) {
      return PhpLangUtil.isMagicMethod(callChain.get(length - 1));
    }
    return false;
  }

  /**
   * A name with one segment is never a constructor. "Foo->__construct" matches by prefix, and
   * "Foo::Foo" matches because the method equals the class segment.
   */
  public static boolean isConstructor(@NotNull String name) {
    List<String> callChain = splitMethodName(name);
    int length = callChain.size();
    if (length > 1) {
      return callChain.get(length - 1).startsWith("__construct") ||
             callChain.get(length - 1).equals(callChain.get(length - 2));
    }
    return false;
  }

  /**
   * "Foo->bar" splits on "->" into ["Foo", "bar"]. "Foo::bar" yields one piece on "->", so it is
   * split again on "::".
   */
  public static List<String> splitMethodName(@NotNull String fullName) {
    List<String> dynamicRef = StringUtil.split(fullName, "->");
    return dynamicRef.size() > 1 ? dynamicRef : StringUtil.split(fullName, "::");
  }
}
