/*
 * Builds the variables tree for one Xdebug stack frame. It fetches the context names from the
 * connection, then requests each context's properties in turn and adds them as children. Context 2
 * is shown as a collapsible group of user-defined constants. Loading is a chain of callbacks: each
 * ContextGetRequest reply adds its children and then calls loadContext again on the same shared
 * iterator, and only the final addChildren(..., true) marks the node complete. A pending
 * exception, if there is one, is added before any context.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueGroup;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpExceptionBreak;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugStackFrame extends PhpStackFrame<XdebugConnection> {
  /**
   * Exception break reported for this frame, or null. When set, it is shown as an extra child with
   * context -1, ahead of the context variables.
   */
  @Nullable private final DbgpExceptionBreak myLastException;

  public XdebugStackFrame(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                          @NotNull Runnable reloader,
                          @NotNull String remoteFilePath,
                          int line,
                          @NotNull String functionName,
                          int totalFrameCount,
                          int depth,
                          @Nullable DbgpExceptionBreak exceptionBreak) {
    super(debugProcess, reloader, remoteFilePath, line, functionName, totalFrameCount, depth);
    myLastException = exceptionBreak;
  }

  @Override
  protected void computeVariables(@NotNull final XCompositeNode node) {
    computeStackVariables(node);
  }

  private void computeStackVariables(final XCompositeNode node) {
    XdebugConnection connection = getDebugProcess().getConnection();
    if (connection == null) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }

    // The exception child is added with last=false so the node stays open for the context children
    // that follow.
    if (myLastException != null) {
      DbgpProperty property = new DbgpProperty(myLastException);
      XValueChildrenList children = new XValueChildrenList();
      PhpDebugProcess<XdebugConnection> process = getDebugProcess();
      String encoding = PhpDebugUtil.getDebugOutputEncoding(process.getSession().getProject());
      children.add(property.getShortName(encoding), new XdebugValue(process, getDepth(), -1, property));
      node.addChildren(children, false);
    }

    // The names arrive in a callback, and one iterator is shared by the whole chain of loadContext
    // calls, so contexts are fetched one at a time in the map's iteration order.
    connection.loadContextNames(names -> loadContext(node, names.entrySet().iterator()));
  }

  private void loadContext(final XCompositeNode node, final Iterator<Map.Entry<Integer, String>> contexts) {
    if (contexts.hasNext()) {
      XdebugConnection connection = getDebugProcess().getConnection();
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }

      final Map.Entry<Integer, String> context = contexts.next();
      // When user-defined constants are turned off in the project settings, reaching context 2
      // completes the node at once, so no context after it in the iterator is loaded.
      if (isUserDefinedConstantsContext(context.getKey()) &&
          !PhpProjectDebugConfiguration.getInstance(getDebugProcess().getSession().getProject()).getState().isShowUserDefinedConstants()) {
        node.addChildren(XValueChildrenList.EMPTY, true);

        return;
      }
      // The version is read before the send, so the reply handler filters with the version seen
      // when the request went out.
      final Version xdebugVersion = connection.getEngineVersion();
      connection.send(new ContextGetRequest(getDepth(), context.getKey()), new DbgpResponseHandler<ContextGetResponse>() {
        @Override
        public void onSuccessResponse(@NotNull ContextGetResponse message) {
          final List<DbgpProperty> properties = message.getProperties();
          if (isUserDefinedConstantsContext(context.getKey())) {
            // An empty constants context adds no group at all rather than an empty one.
            if (!properties.isEmpty()) {
              node.addChildren(XValueChildrenList.bottomGroup(new PhpUserConstantsGroup(properties, context.getKey())), false);
            }
          }
          else {
            node.addChildren(getChildrenValue(properties, context.getKey(), xdebugVersion), false);
          }

          // The next context is requested only from inside this reply, so at most one
          // ContextGetRequest from this chain is in flight at a time.
          loadContext(node, contexts);
        }
      });
    }
    else {
      // The iterator is exhausted; passing true tells the tree that all children have been added.
      node.addChildren(XValueChildrenList.EMPTY, true);
    }
  }

  @NotNull
  private XValueChildrenList getChildrenValue(@NotNull List<DbgpProperty> properties, int context, @Nullable Version xdebugVersion) {
    XValueChildrenList children = new XValueChildrenList();
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getDebugProcess().getSession().getProject());

    // "$this" and "::" come first
    List<DbgpProperty> sortedProperties =
      ContainerUtil.sorted(properties,
        (Comparator.comparingInt(e -> !"$this".equals(e.getShortName(encoding)) && !"::".equals(e.getShortName(encoding)) ? 1 : 0)));

    for (DbgpProperty property : sortedProperties) {
      if (!property.isInitialized()) {
        continue;
      }

      if (!isVisible(property)) {
        continue;
      }

      XdebugValue value = new XdebugValue(getDebugProcess(), getDepth(), context, property);
      // For context 1 on engine 3.2 or later, only superglobals are kept. With an older or unknown
      // version, every visible property of context 1 is shown.
      if (context == 1 &&
          xdebugVersion != null &&
          xdebugVersion.isOrGreaterThan(3, 2) &&
          !PhpLangUtil.isSuperGlobal(value.getPresentableName())) {
        continue;
      }

      // Only values that are neither constants nor superglobals are registered with the runtime
      // environment.
      if (!property.isConstant() && !PhpLangUtil.isSuperGlobal(value.getPresentableName())) {
        myRuntimeEnvironment.registerVariable(value);
      }
      // A return-value property is labelled with the frame's function name plus "()", for example
      // foo(), instead of its own short name.
      String name = property.isReturnValue() ? getFunctionName() + "()" : property.getShortName(encoding);
      children.add(name, value);
    }

    return children;
  }

  /**
   * Names are compared without their leading "$". A superglobal with zero children is hidden only
   * when the hide-empty-superglobals setting is on. Any other name that isEvalCache matches is
   * hidden.
   */
  private boolean isVisible(@NotNull DbgpProperty property) {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getDebugProcess().getSession().getProject());
    String variableName = StringUtil.trimStart(property.getShortName(encoding), "$");
    if (PhpLangUtil.isSuperGlobal(variableName) && property.getChildCount() == 0) {
      return !isHideEmptySuperGlobals();
    }
    else if (isEvalCache(variableName)) {
      return false;
    }

    return true;
  }

  @Override
  @NotNull
  public XDebuggerEvaluator createEvaluator() {
    XDebugSession session = getDebugProcess().getSession();
    // The evaluator receives the session's current position, and this frame's depth is stored in
    // every value it creates.
    return new XdebugPhpEvaluator(session.getProject(), session.getCurrentPosition(), getDebugProcess(), getDepth());
  }

  private static boolean isUserDefinedConstantsContext(int contextId) {
    return contextId == 2;
  }

  /**
   * Tree group for the user-defined constants context. When the group is expanded, its children
   * are built from the properties already fetched, without sending another request.
   */
  public class PhpUserConstantsGroup extends XValueGroup {
    private final List<DbgpProperty> myProperties;
    private final int myContextKey;

    protected PhpUserConstantsGroup(@NotNull List<DbgpProperty> properties, int contextKey) {
      super(getUserDefinedConstantsGroup());
      myProperties = properties;
      myContextKey = contextKey;
    }

    public void computeChildren(@NotNull XCompositeNode node) {
      XdebugConnection connection = getDebugProcess().getConnection();
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
      // The engine version is read at expansion time. The version filter in getChildrenValue
      // applies only to context 1, so it does not change the result for this group.
      node.addChildren(getChildrenValue(myProperties, myContextKey, connection.getEngineVersion()), true);
    }

    @Nullable
    public Icon getIcon() {
      return PhpIcons.CONSTANT;
    }

    /**
     * Returning true asks the tree to reopen this group after a reload if it was expanded before.
     */
    public boolean isRestoreExpansion() {
      return true;
    }

    public List<DbgpProperty> getProperties() {
      return myProperties;
    }
  }

  private static String getUserDefinedConstantsGroup() {
    return PhpBundle.message("PhpUserDefinedConstantsGroup.name");
  }
}
