/*
 * Adds the function the debugger is paused in to the project's step-filter skip list and then
 * steps out of it. The action does nothing until a process is supplied through setProcess. When
 * invoked, it sends a DBGP stack request over that process's Xdebug connection, and the step-out
 * starts right after the request is queued. The skip-list update happens later, in the response
 * handler, using the first returned frame's function name. A notification is shown only when a new
 * name is added.
 */
package com.jetbrains.php.debug.xdebug.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XdebugAddMethodToSkipListAction extends DumbAwareAction {
  public static final String ID = "XdebugAddMethodToSkipListAction";
  /**
   * Function names starting with this prefix are never added to the skip list, though the stored
   * list is still written back.
   */
  public static final String SPECIAL_FUNCTION_PREFIX = "{";
  /**
   * Supplied from outside; while it is null, actionPerformed returns without doing anything.
   */
  PhpDebugProcess<XdebugConnection> myProcess;

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final XDebugSession debugSession = e.getData(XDebugSession.DATA_KEY);
    // Enablement looks only at the event's project and debug session; myProcess is not checked
    // here, so the action can be enabled while it would do nothing.
    e.getPresentation().setEnabledAndVisible(e.getProject() != null
                                             && debugSession != null
                                             && debugSession.getDebugProcess() instanceof PhpDebugProcess);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {

    if (myProcess != null) {
      final XdebugConnection connection = myProcess.getConnection();
      final Project project = e.getProject();
      if (project != null) {
        final PhpStepFiltersConfiguration.State configuration = PhpStepFiltersConfiguration.getInstance(project).getState();

        if (connection != null) {
          // The handler runs when the stack response arrives, which can be after the step-out
          // below has been started; it updates the configuration captured above.
          connection.send(new StackGetRequest(), new DbgpResponseHandler<>() {
            @Override
            public void onSuccessResponse(@NotNull StackGetResponse message) {
              assert !message.getStackFrames().isEmpty();

              final DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);
              // Working on a copy lets the whole list be set back at once through
              // setSkippedFunctions.
              final List<String> skippedFunctions = new ArrayList<>(configuration.getSkippedFunctions());

              String functionToAdd = dbgpStackFrame.getFunctionName();

              // A name that is already listed, or one starting with the special prefix, is not
              // added and produces no notification.
              if (!skippedFunctions.contains(functionToAdd) && !functionToAdd.startsWith(SPECIAL_FUNCTION_PREFIX)) {
                skippedFunctions.add(functionToAdd);
                PhpDebugUtil.getNotificationGroup()
                  .createNotification(PhpBundle.message("debug.function.was.added.to.skip.list", functionToAdd), MessageType.WARNING)
                  .notify(myProcess.getSession().getProject());
              }

              // Runs whether or not a name was added; in the unchanged case an equal copy of the
              // list is stored.
              configuration.setSkippedFunctions(skippedFunctions);
            }
          });

          // Called right after the request is queued, not from the handler, so stepping out does
          // not wait for the stack response.
          myProcess.startStepOut(myProcess.getSession().getSuspendContext());
        }
      }
    }
  }

  public PhpDebugProcess<XdebugConnection> getProcess() {
    return myProcess;
  }

  public void setProcess(PhpDebugProcess<XdebugConnection> process) {
    myProcess = process;
  }
}
