/*
 * End-to-end tests of PHP debugging. Most tests open a project whose hello.php has a line
 * breakpoint, pick a free port, point the project's Xdebug settings at it and call doSwitch, then
 * start php with Xdebug connecting back. They poll for a suspended session and read its frame,
 * variables or copy actions. They resume the session, read the script's output, and in finally
 * destroy the process and call doSwitch again. Tests that need Xdebug are skipped through
 * assumeTrue when php -m does not list it. One test goes through the host's debug command instead,
 * and one feeds a Zend Debugger process a piped connection with no PHP running.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.HostCommand;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.common.PhpLineBreakpointType;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerDriver;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerStackFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

public class PhpDebugTest {
  /**
   * Counting from 1, the script's lines are: the open tag, greet's declaration, the $greeting
   * assignment, the return, the closing brace, and the echo that calls greet("world").
   */
  static final String SCRIPT = "<?php\nfunction greet($name) {\n  $greeting = \"Hello, \" . $name;\n  return $greeting;\n}\necho greet(\"world\");\n";

  @Test
  void stopsAtLineBreakpointAndReadsVariablesOverDbgp(@TempDir Path folder) throws Exception {
    Project project = openWithBreakpoint(folder);
    Process php = runWithXdebug(project, folder);
    try {
      XDebugSession session = suspendedSession(project);
      assertEquals(folder.resolve("hello.php") + ":4", String.valueOf(session.getCurrentPosition()));
      // At the return, both $name and $greeting are assigned. Each entry is the variable's name
      // and its rendered value.
      assertEquals(List.of("$greeting = Hello, world", "$name = world"), variables(session));
      session.resume();
      // readAllBytes waits until php closes its output, which happens once the resumed script
      // ends.
      assertEquals("Hello, world", new String(php.getInputStream().readAllBytes()).trim());
    }
    finally {
      php.destroy();
      PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
    }
  }

  /** The host's debug command on a function's declaration line: a method breakpoint, made by its type's variant, stops
   * when the function is entered. */
  @Test
  void methodBreakpointOnADeclarationLineStopsWhenTheFunctionIsEntered(@TempDir Path folder) throws Exception {
    assumeTrue(phpHasXdebug(), "php with Xdebug is not installed");
    Files.writeString(folder.resolve("hello.php"), SCRIPT);
    assertEquals(List.of("breakpoint php-line-method at hello.php:2", "stopped at " + folder.resolve("hello.php") + ":3", "  $name = world",
                         // the script's output, with no line end
                         "Hello, worldphp exited with 0"),
                 HostCommand.lines("debug", folder.toString(), "hello.php", "2"));
  }

  @Test
  void aScriptUnderASkippedPathIsLetGoWithoutASession(@TempDir Path folder) throws Exception {
    Project project = openWithBreakpoint(folder);
    // The whole project folder is given as a skipped path, so hello.php lies under it.
    PhpDebugSkippedPathsConfiguration.getInstance(project).getState().setSkippedFiles(new ArrayList<>(List.of(folder.toString())));
    Process php = runWithXdebug(project, folder);
    try {
      // let go, the script runs to its end without stopping at the breakpoint
      assertTrue(php.waitFor(20, TimeUnit.SECONDS));
      assertEquals("Hello, world", new String(php.getInputStream().readAllBytes()).trim());
      // Letting the script go must not leave any debug session behind.
      assertEquals(0, XDebuggerManager.getInstance(project).getDebugSessions().length);
    }
    finally {
      php.destroy();
      PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
    }
  }

  @Test
  void breakAtFirstLineToggleStopsWhereTheScriptStarts(@TempDir Path folder) throws Exception {
    assumeTrue(phpHasXdebug(), "php with Xdebug is not installed");
    PluginTestUtil.startApplication();
    Files.writeString(folder.resolve("hello.php"), SCRIPT);
    Project project = PluginTestUtil.openProject(folder);
    // The toggle action is performed directly, with an event that carries only the project, before
    // php is started.
    ActionManager.getInstance().getAction("PhpDebugBreakAtFirstLineToggleAction").actionPerformed(new AnActionEvent(project));
    Process php = runWithXdebug(project, folder);
    try {
      XDebugSession session = suspendedSession(project);
      // the first statement the script runs
      assertEquals(folder.resolve("hello.php") + ":6", String.valueOf(session.getCurrentPosition()));
      session.resume();
      assertEquals("Hello, world", new String(php.getInputStream().readAllBytes()).trim());
    }
    finally {
      php.destroy();
      PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
    }
  }

  private static XDebugSession suspendedSession(Project project) throws InterruptedException {
    // The loop polls every 20 ms for up to 20 seconds and returns the first session that is
    // suspended. If none is suspended in time, it fails with an AssertionError.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      for (XDebugSession session : XDebuggerManager.getInstance(project).getDebugSessions()) {
        if (session.isSuspended()) return session;
      }
    }
    throw new AssertionError("the debug session did not stop");
  }

  private static Project openWithBreakpoint(Path folder) throws Exception {
    assumeTrue(phpHasXdebug(), "php with Xdebug is not installed");
    PluginTestUtil.startApplication();
    Files.writeString(folder.resolve("hello.php"), SCRIPT);
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(folder.resolve("hello.php").toString());
    // addLineBreakpoint takes a zero-based line, so 3 is the fourth line of SCRIPT, the return.
    // That is why the tests see position ":4" with both variables set.
    XDebuggerManager.getInstance(project).getBreakpointManager().addLineBreakpoint(PhpLineBreakpointType.getInstance(), file.getUrl(), 3, null);
    return project;
  }

  /** Listens as the project's settings say (on a free port), then runs the script with Xdebug connecting to it. */
  private static Process runWithXdebug(Project project, Path folder) throws Exception {
    int port;
    // Binding port 0 makes the system choose a free port. The socket is closed when the try ends,
    // so the port can be bound again by the IDE's listener.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    // The Xdebug port list holds just this port. Turning off Zend Debugger external connections
    // leaves the Xdebug listener as the one to be switched on.
    state.setXDebugDebugPorts(new ArrayList<>(List.of(port)));
    state.setZendDebuggerCanAcceptExternalConnections(false);
    // doSwitch is called after the port settings are changed, so it acts on the new settings.
    PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
    // xdebug.mode=debug with start_with_request=yes makes Xdebug connect as soon as the script
    // starts, with no trigger needed. client_port points it at the chosen port.
    // redirectErrorStream merges stderr into the stream that the tests read as output.
    return new ProcessBuilder("php", "-dxdebug.mode=debug", "-dxdebug.start_with_request=yes", "-dxdebug.client_port=" + port,
                              folder.resolve("hello.php").toString()).redirectErrorStream(true).start();
  }

  /** The registered copy actions on the frame's variables: a top-level variable's path is its name, var_export and
   * json_encode are evaluated by the debugger on it and their text copied. */
  @Test
  void copyActionsCopyAVariablesPathAndItsValueAsPhpPrintsIt(@TempDir Path folder) throws Exception {
    Project project = openWithBreakpoint(folder);
    Process php = runWithXdebug(project, folder);
    try {
      XDebugSession session = suspendedSession(project);
      XValueChildrenList list = children(session);
      Map<String, XValueNodeImpl> nodes = new HashMap<>();
      // Each child value is wrapped in an XValueNodeImpl under its name, so that the actions can
      // receive it as the selected tree node.
      for (int i = 0; i < list.size(); i++) nodes.put(list.getName(i), new XValueNodeImpl(list.getName(i), list.getValue(i)));
      // For a top-level variable, the copied path is just its name, including the dollar sign.
      assertEquals("$name", copy(project, ActionManager.getInstance().getAction("PhpCopyPathAction"), nodes.get("$name")));
      ActionGroup copyAs = (ActionGroup)ActionManager.getInstance().getAction("PhpCopyValueAsGroup");
      AnActionEvent event = event(project, nodes.get("$greeting"));
      // update is what decides whether the group is shown for the $greeting node, so it runs
      // before the group's children are asked for.
      copyAs.update(event);
      assertTrue(event.getPresentation().isVisible());
      AnAction[] children = copyAs.getChildren(event);
      // The group's second child copies var_export's single-quoted text, and the third copies
      // json_encode's double-quoted text.
      assertEquals("'Hello, world'", copy(project, children[1], nodes.get("$greeting")));
      assertEquals("\"Hello, world\"", copy(project, children[2], nodes.get("$greeting")));
      session.resume();
    }
    finally {
      php.destroy();
      PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
    }
  }

  /** A Zend Debugger frame below the top one, on a live connection, lists the parameters its call was made with. */
  @Test
  void aZendDebuggerFrameBelowTheTopListsItsCallsParameters(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Files.writeString(folder.resolve("hello.php"), SCRIPT);
    Project project = PluginTestUtil.openProject(folder);
    // The starter builds a Zend Debugger process for an external connection. No PHP runs, so the
    // test must supply the connection itself.
    XDebugSession session = XDebuggerManager.getInstance(project).startSessionAndShowTab("zend", null, false, new XDebugProcessStarter() {
      @Override
      public XDebugProcess start(XDebugSession session) {
        return PhpDebugProcessFactory.forExternalConnection(session, null, ZendDebuggerDriver.INSTANCE);
      }
    });
    // The cast to PhpDebugProcess is needed to call connect with a ZendDebuggerConnection.
    @SuppressWarnings("unchecked") PhpDebugProcess<ZendDebuggerConnection> process = (PhpDebugProcess<ZendDebuggerConnection>)session.getDebugProcess();
    // a connection whose other end stays open and silent
    PipedOutputStream debugger = new PipedOutputStream();
    // Nothing is ever written to the piped output or closed, so reads from the connection wait
    // instead of reaching end of stream. Anything the process writes goes to a null stream.
    assertTrue(process.connect(new ZendDebuggerConnection(new PipedInputStream(debugger), OutputStream.nullOutputStream())));
    ZendDebuggerStackFrame frame = new ZendDebuggerStackFrame(process, 1, 2, folder.resolve("hello.php").toString(), 6, "greet",
                                                              List.of(Pair.create("$name", "s:5:\"world\";")), () -> {});
    XValueChildrenList list = children(frame);
    // The frame's children are exactly the call's one parameter.
    assertEquals(1, list.size());
    assertEquals("$name", list.getName(0));
    session.stop();
  }

  private static AnActionEvent event(Project project, XValueNodeImpl node) {
    // The data context answers only the selected-node key, with the given node, and returns null
    // for every other id.
    return new AnActionEvent(project, dataId -> XDebuggerTreeActionBase.SELECTED_NODE.getName().equals(dataId) ? node : null, null);
  }

  /** What the action, enabled on the node, copies (it may evaluate in the debugger first). */
  private static String copy(Project project, AnAction action, XValueNodeImpl node) throws Exception {
    // The clipboard is set to an empty string first, so that the poll below can tell when the
    // action has written something.
    CopyPasteManager.getInstance().setContents(new StringSelection(""));
    AnActionEvent event = event(project, node);
    // update and actionPerformed run on the Swing event thread. If the enabled check fails there,
    // invokeAndWait rethrows the failure wrapped in an InvocationTargetException.
    SwingUtilities.invokeAndWait(() -> {
      action.update(event);
      assertTrue(event.getPresentation().isEnabled());
      action.actionPerformed(event);
    });
    // The clipboard is polled every 20 ms for up to 10 seconds, because the action may copy only
    // after the debugger finishes an evaluation.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      String copied = CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor);
      if (!copied.isEmpty()) return copied;
    }
    throw new AssertionError("nothing was copied");
  }

  private static XValueChildrenList children(XDebugSession session) throws Exception {
    return children(session.getCurrentStackFrame());
  }

  private static XValueChildrenList children(XStackFrame frame) throws Exception {
    // The future turns the callback into a return value. The first addChildren call completes it,
    // and any later batch is ignored. An error message makes it fail with an AssertionError.
    CompletableFuture<XValueChildrenList> children = new CompletableFuture<>();
    frame.computeChildren(new XCompositeNode() {
      @Override
      public void addChildren(XValueChildrenList list, boolean last) {
        children.complete(list);
      }

      @Override
      public void setErrorMessage(String errorMessage) {
        children.completeExceptionally(new AssertionError(errorMessage));
      }

      @Override
      public void setErrorMessage(String errorMessage, XDebuggerTreeNodeHyperlink link) {
        setErrorMessage(errorMessage);
      }

      @Override
      public void setMessage(String message, javax.swing.Icon icon, com.intellij.ui.SimpleTextAttributes attributes,
                             XDebuggerTreeNodeHyperlink link) {
      }
    });
    // get waits up to 10 seconds and throws a TimeoutException if the frame never answers.
    return children.get(10, TimeUnit.SECONDS);
  }

  private static List<String> variables(XDebugSession session) throws Exception {
    XValueChildrenList list = children(session);
    List<String> result = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      CompletableFuture<String> text = new CompletableFuture<>();
      // Each value's presentation is computed in the tree's place. renderValue writes the value
      // text into a StringBuilder through its append method.
      list.getValue(i).computePresentation(new XValueNode() {
        @Override
        public void setPresentation(javax.swing.Icon icon, XValuePresentation presentation, boolean hasChildren) {
          StringBuilder value = new StringBuilder();
          presentation.renderValue(value::append);
          text.complete(value.toString());
        }

        @Override
        public void setFullValueEvaluator(XFullValueEvaluator evaluator) {
        }
      }, XValuePlace.TREE);
      // Each value is awaited for up to 10 seconds before the next one is asked for, so the list
      // keeps the frame's order.
      result.add(list.getName(i) + " = " + text.get(10, TimeUnit.SECONDS));
    }
    return result;
  }

  /**
   * php -m lists the loaded modules, and the check looks for the lowercase word xdebug in that
   * list. An IOException, for example when php cannot be started, counts as Xdebug being absent.
   */
  public static boolean phpHasXdebug() {
    try {
      Process process = new ProcessBuilder("php", "-m").redirectErrorStream(true).start();
      // readAllBytes blocks until php closes its merged output.
      return new String(process.getInputStream().readAllBytes()).contains("xdebug");
    }
    catch (java.io.IOException e) {
      return false;
    }
  }
}
