/*
 * Base for toolbar or menu actions that send one DBGp request to the configured DBGp proxy and
 * report the reply as a notification. It first validates the proxy settings and, if they are
 * invalid, opens the settings dialog. It continues only if that dialog reports success. Subclasses
 * build the request in createOutputMessage and interpret the single reply in createResponseResult.
 * The socket exchange runs in a non-cancellable background task, which opens a fresh connection
 * each time and closes it when done.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.connection.InputReader;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpOutputMessage;
import com.jetbrains.php.ui.PhpUiUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DBGPProxyActionBase extends DumbAwareAction {
  private static final Logger LOG = Logger.getInstance(DBGPProxyActionBase.class);
  protected static final String NOTIFICATION_GROUP_ID = "DBGP Proxy";

  protected DBGPProxyActionBase() {}

  protected DBGPProxyActionBase(@NlsActions.ActionText String text,
                                @Nullable
                                @NlsActions.ActionDescription String description,
                                @Nullable Icon icon) {
    super(text, description, icon);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // The action stays enabled whenever a project is present; settings are checked only when it
    // runs.
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update only reads the event's project, so it can run on a background thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent event) {
    Project project = event.getProject();
    if (project == null) {
      return;
    }
    actionPerformed(project);
  }

  private void actionPerformed(@NotNull Project project) {
    boolean allowAction = true;
    try {
      DBGPProxyConfigurable.validate(project, true);
    }
    catch (ConfigurationException e) {
      // Invalid settings do not abort the action. The user gets a chance to fix them, and the
      // action proceeds only if editConfigurable returns true.
      allowAction = PhpUiUtil.editConfigurable(project, new DBGPProxyConfigurable(project, true));
    }
    if (allowAction) {
      actionPerformedAndConfigurationValid(project);
    }
  }

  private void actionPerformedAndConfigurationValid(@NotNull Project project) {
    // Settings are read once on the calling thread, and the background task uses these captured
    // values.
    DBGPProxySettings.State xdebugProxySettings = DBGPProxySettings.getInstance(project).getState();
    String host = xdebugProxySettings.getProxyHost();
    String ideKey = xdebugProxySettings.getIdeKey();
    int port = xdebugProxySettings.getProxyPort();

    DbgpOutputMessage request = createOutputMessage(project);
    // The serialized text is used only as the progress indicator's secondary text. The request
    // itself is written from the message object below, so a failed serialization affects only that
    // display.
    StringWriter stringWriter = new StringWriter();
    try {
      request.serialize(stringWriter);
    }
    catch (IOException ignored) {
    }
    Runnable runnable = () -> {
      Socket socket = null;
      try {
        // A new connection is opened per invocation, and the finally block closes it whatever the
        // outcome.
        socket = new Socket(host, port);
        final XdebugConnection.MyOutputWriter writer = new XdebugConnection.MyOutputWriter(socket.getOutputStream());
        writer.write(request);

        final InputStream inputStream = socket.getInputStream();
        // The reader exists only to adapt DbgpUtil.readMessageFromProxyServer to the InputReader
        // interface; exactly one message is read.
        InputReader<DbgpInputMessage> reader = new InputReader<>() {
          @Override
          public DbgpInputMessage read() throws IOException {
            return DbgpUtil.readMessageFromProxyServer(inputStream);
          }
        };

        DbgpInputMessage inputMessage = reader.read();
        ResponseResult responseResult = createResponseResult(inputMessage);
        String message = responseResult.getMessage();
        if (LOG.isDebugEnabled()) {
          LOG.debug(message);
        }
        if (responseResult.isSuccess()) {
          showInfoNotification(project, message);
        }
        else {
          // If the subclass supplied no error text, a generic message naming the IDE key is shown
          // instead.
          showErrorNotification(project, StringUtil.notNullize(message, PhpBundle.message("dbgp.proxy.ide.register.error", ideKey)));
        }
      }
      catch (UnknownHostException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(e);
        }
        showErrorNotification(project, PhpBundle.message("dbgp.proxy.cannot.connect.to.host", host));
      }
      catch (IOException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(e);
        }
        String stringPort = String.valueOf(port);
        showErrorNotification(project, PhpBundle.message("dbgp.proxy.cannot.connect.to.xdebug.proxy", host, stringPort));
      }
      finally {
        // The socket is still null if the Socket constructor threw, so there is nothing to close.
        if (socket != null) {
          try {
            socket.close();
          }
          catch (IOException e) {
            if (LOG.isDebugEnabled()) {
              LOG.debug(e);
            }
          }
        }
      }
    };

    // The false argument makes the task non-cancellable. A connect or read that blocks keeps the
    // task running until the socket call returns or fails.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, getProgressTaskTitle(), false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        indicator.setText(PhpBundle.message("dbgp.proxy.sending.request.to.xdebug.proxy"));
        @NlsSafe String request = stringWriter.toString();
        indicator.setText2(request);
        runnable.run();
      }
    });
  }

  /**
   * Turns the proxy's reply into a result; a success result's message is shown as an info
   * notification.
   */
  protected abstract @NotNull ResponseResult createResponseResult(@NotNull DbgpInputMessage inputMessage);

  /**
   * Builds the request sent to the proxy, on the thread that invoked the action.
   */
  protected abstract @NotNull DbgpOutputMessage createOutputMessage(@NotNull Project project);

  protected static void showInfoNotification(@NotNull Project project, @NlsContexts.NotificationContent @NotNull String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }
    Notification notification = new Notification(NOTIFICATION_GROUP_ID,
                                                 PhpBundle.message("dbgp.proxy"),
                                                 message,
                                                 NotificationType.INFORMATION);
    Notifications.Bus.notify(notification, project);
  }

  protected static void showErrorNotification(@NotNull Project project, @NlsContexts.NotificationContent @NotNull String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }
    Notification notification = new Notification(NOTIFICATION_GROUP_ID, PhpBundle.message("dbgp.proxy"), message, NotificationType.ERROR);
    Notifications.Bus.notify(notification, project);
  }

  @NlsContexts.ProgressTitle
  protected static String getProgressTaskTitle() {
    return PhpBundle.message("dbgp.proxy");
  }

  /**
   * An immutable outcome of one proxy exchange. Success results always carry a message, while
   * error results may carry null so the caller's generic error text is used.
   */
  protected static final class ResponseResult {
    private final boolean mySuccess;

    private final String myMessage;

    public static ResponseResult createSuccessResponseResult(@NlsContexts.NotificationContent @NotNull String message) {
      return new ResponseResult(true, message);
    }

    public static ResponseResult createErrorResponseResult(@NlsContexts.NotificationContent @Nullable String message) {
      return new ResponseResult(false, message);
    }

    public static ResponseResult createErrorResponseResult() {
      return new ResponseResult(false, null);
    }

    private ResponseResult(final boolean success, @Nullable @NlsContexts.NotificationContent String message) {
      mySuccess = success;
      myMessage = message;
    }

    public boolean isSuccess() {
      return mySuccess;
    }

    public @Nullable @NlsSafe String getMessage() {
      return myMessage;
    }
  }
}
