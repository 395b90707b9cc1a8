package com.jetbrains.php.debug.common;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A frame of the suspended script: the remote file and line (0-based) the engine reported, mapped
 * to a local file through the session's path mapper. Its variables come from the engine once the
 * local file is known; otherwise the strategy tells the user what is missing.
 */
public abstract class PhpStackFrame<C extends PhpDebugConnection> extends XStackFrame {
  /**
   * The variable holding the session's evaluation cache; isEvalCache keeps it out of the listed
   * variables.
   */
  private static final String EVAL_CACHE_VARIABLE = "IDE_EVAL_CACHE";

  private final PhpDebugProcess<C> myDebugProcess;
  private final Runnable myReloader;
  private final String myRemoteFilePath;
  /**
   * 0-based line in the remote file, used as it is for the source position.
   */
  private final int myLine;
  private final String myFunctionName;
  private final int myFrameIndex;
  private final int myDepth;
  /**
   * Created with the frame, so each frame keeps its own environment.
   */
  protected final PhpDebugRuntimeEnvironment myRuntimeEnvironment = new PhpDebugRuntimeEnvironment();
  private XDebuggerEvaluator myEvaluator;

  protected PhpStackFrame(@NotNull PhpDebugProcess<C> debugProcess,
                          @NotNull Runnable reloader,
                          @NotNull String remoteFilePath,
                          int line,
                          @NotNull String functionName,
                          int frameIndex,
                          int depth) {
    myDebugProcess = debugProcess;
    myReloader = reloader;
    myRemoteFilePath = remoteFilePath;
    myLine = line;
    myFunctionName = functionName;
    myFrameIndex = frameIndex;
    myDepth = depth;
  }

  @NotNull
  public PhpDebugProcess<C> getDebugProcess() {
    return myDebugProcess;
  }

  @NotNull
  public String getRemoteFilePath() {
    return myRemoteFilePath;
  }

  @NotNull
  public String getFunctionName() {
    return myFunctionName;
  }

  public int getFrameIndex() {
    return myFrameIndex;
  }

  /**
   * The engine's stack level of this frame (0 is the top).
   */
  public int getDepth() {
    return myDepth;
  }

  @NotNull
  public PhpDebugRuntimeEnvironment getRuntimeEnvironment() {
    return myRuntimeEnvironment;
  }

  @Nullable
  private VirtualFile getLocalFile() {
    PhpPathMapper mapper = myDebugProcess.getPathMapper();
    return mapper != null ? mapper.getLocalFile(myRemoteFilePath) : null;
  }

  @Override
  public @Nullable XSourcePosition getSourcePosition() {
    // When there is no mapper or no mapping, a null local file is passed on as it is.
    return XDebuggerUtil.getInstance().createPosition(getLocalFile(), myLine);
  }

  @Override
  public @Nullable XDebuggerEvaluator getEvaluator() {
    // Created on first use and kept for the lifetime of the frame.
    if (myEvaluator == null) {
      myEvaluator = createEvaluator();
    }
    return myEvaluator;
  }

  @NotNull
  protected abstract XDebuggerEvaluator createEvaluator();

  /**
   * Lists the frame's variables when its file is known locally; otherwise the node shows why it is not.
   */
  @Override
  public void computeChildren(@NotNull XCompositeNode node) {
    // The checks go from the broadest gap to the narrowest, so the user is told the first thing
    // missing: a mapper, then a mapped path, then the file itself.
    PhpPathMapper mapper = myDebugProcess.getPathMapper();
    if (mapper == null) {
      myDebugProcess.onCannotFindPathMapper(node, myReloader);
      return;
    }
    String localPath = mapper.getLocalPath(myRemoteFilePath);
    // A path can map while no file exists there, which is why the file is looked up separately
    // below.
    if (localPath == null) {
      myDebugProcess.onCannotFindLocalPath(node, myRemoteFilePath, myReloader);
      return;
    }
    VirtualFile localFile = mapper.getLocalFile(myRemoteFilePath);
    if (localFile == null) {
      myDebugProcess.onCannotFindLocalFile(node, myRemoteFilePath, localPath, myReloader);
      return;
    }
    Project project = myDebugProcess.getSession().getProject();
    // A file outside the project's content only adds a notice; its variables are still listed,
    // unlike in the cases above, which return.
    if (!ProjectFileIndex.getInstance(project).isInContent(localFile)) {
      myDebugProcess.onScriptOutsideProject(node, myRemoteFilePath, localFile, myReloader);
    }
    computeVariables(node);
  }

  protected abstract void computeVariables(@NotNull XCompositeNode node);

  protected boolean isHideEmptySuperGlobals() {
    return PhpProjectDebugConfiguration.getInstance(myDebugProcess.getSession().getProject()).getState().isHideEmptySuperglobals();
  }

  /**
   * The variable in which evaluated expressions are cached for the session; it is not shown.
   */
  protected static boolean isEvalCache(@NotNull String variableName) {
    return EVAL_CACHE_VARIABLE.equals(variableName);
  }

  protected static boolean isSuperGlobal(@NotNull String variableName) {
    return PhpLangUtil.isSuperGlobal(variableName);
  }

  /**
   * A variable of the frame's own scope: neither a superglobal (shown apart) nor $this.
   */
  protected static boolean isVar(@NotNull String variableName) {
    // Superglobals and $this are left out, so only the scope's own variables pass.
    return !isSuperGlobal(variableName) && !PhpLangUtil.equalsVariableNames("this", variableName);
  }
}
