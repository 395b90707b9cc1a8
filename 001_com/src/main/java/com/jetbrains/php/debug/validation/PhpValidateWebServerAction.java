/*
 * Opens the web server validation dialog for the current project, pre-filled with a start URL
 * built from the server given by an optional supplier.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServer;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpValidateWebServerAction extends AnAction {

  @NotNull
  private Supplier<? extends PhpServer> myServerProducer = () -> null;

  public PhpValidateWebServerAction() {
    this(() -> null);
  }

  public PhpValidateWebServerAction(@Nullable Supplier<? extends PhpServer> serverProducer) {
    super(PhpBundle.message("php.web.server.validation.action.text"));
    if (serverProducer != null) {
      myServerProducer = serverProducer;
    }
  }

  @Override
  public void update(@NotNull AnActionEvent event) {
    event.getPresentation().setEnabled(event.getProject() != null);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent event) {
    final Project project = event.getProject();
    // Does nothing when there is no project or the project is disposed.
    if (project == null || project.isDisposed()) {
      return;
    }
    PhpServer server = myServerProducer.get();
    String url = (server != null) ? getStartUrl(server) : null;
    final PhpWebServerValidationDialog dialog = new PhpWebServerValidationDialog(project, url);
    dialog.show();
  }

  @Override
  public boolean isDumbAware() {
    return true;
  }

  @Nullable
  public static String getStartUrl(@NotNull PhpServer server) {
    String host = server.getHost();
    if (StringUtil.isEmpty(host)) {
      return null;
    }
    String url = host + ":" + server.getPort();
    return StringUtil.startsWith(host, "http") ? url : "http://" + url;
  }
}
