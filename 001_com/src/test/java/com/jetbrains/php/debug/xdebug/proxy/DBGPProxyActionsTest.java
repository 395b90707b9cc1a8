/*
 * Checks the DBGp proxy register and cancel actions against a local server socket that plays the
 * proxy. Notifications posted on the project's message bus are collected in a queue. For each
 * action, the answer helper accepts the action's connection, reads the command up to its NUL,
 * replies with a framed packet and returns the command. The test then waits for the notification
 * that the reply caused.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The registered proxy actions talk DBGp's proxy commands to a proxy (played here by the test's socket) and report
 * its answer. */
class DBGPProxyActionsTest {
  @Test
  void registeringAndCancellingSendTheIdeKeyAndReportTheProxysAnswer(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // A blocking queue lets the test wait for notifications that may arrive after the action
    // returns.
    BlockingQueue<Notification> shown = new LinkedBlockingQueue<>();
    project.getMessageBus().connect().subscribe(Notifications.TOPIC, new Notifications() {
      @Override
      public void notify(Notification notification) {
        shown.add(notification);
      }
    });
    // Port 0 lets the system pick a free port, which is then written into the proxy settings.
    try (ServerSocket proxy = new ServerSocket(0)) {
      DBGPProxySettings.State state = DBGPProxySettings.getInstance(project).getState();
      state.setProxyHost("127.0.0.1");
      state.setProxyPort(proxy.getLocalPort());
      state.setIdeKey("TESTKEY");
      // The command carries the configured IDE key after -k.
      assertEquals("proxyinit -p 9003 -k TESTKEY -m 1",
                   answer(project, proxy, "DBGPProxyRegisterAction", "<proxyinit success=\"1\" idekey=\"TESTKEY\" address=\"127.0.0.1\" port=\"9003\"/>"));
      // poll waits up to 10 seconds and gives null on timeout, which fails the test at getType. A
      // reply with success="1" is expected to yield an information notification.
      assertEquals(NotificationType.INFORMATION, shown.poll(10, TimeUnit.SECONDS).getType());
      assertEquals("proxystop -k TESTKEY",
                   answer(project, proxy, "DBGPProxyCancelAction", "<proxystop success=\"0\"><error id=\"3\"><message>no such key</message></error></proxystop>"));
      Notification refused = shown.poll(10, TimeUnit.SECONDS);
      assertEquals(NotificationType.ERROR, refused.getType());
      // The refused cancel is expected to report the same message key as a failed register.
      assertEquals("!dbgp.proxy.ide.register.error!", refused.getContent());
    }
  }

  /** Performs the action, answers the command the proxy gets with the packet and gives the command. */
  private static String answer(Project project, ServerSocket proxy, String actionId, String packet) throws Exception {
    ActionManager.getInstance().getAction(actionId).actionPerformed(new AnActionEvent(project));
    try (Socket ide = proxy.accept()) {
      InputStream in = ide.getInputStream();
      ByteArrayOutputStream command = new ByteArrayOutputStream();
      // Reads until a 0 byte ends the command or read returns -1 at end of stream, and the
      // terminator is not kept.
      for (int c; (c = in.read()) > 0; ) command.write(c);
      byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + packet).getBytes(StandardCharsets.UTF_8);
      // The reply uses the same framing the debugger reads: the decimal byte length of the UTF-8
      // XML, header included, then NUL, the XML and a final NUL.
      ide.getOutputStream().write((xml.length + "\0").getBytes(StandardCharsets.UTF_8));
      ide.getOutputStream().write(xml);
      ide.getOutputStream().write(0);
      ide.getOutputStream().flush();
      return command.toString(StandardCharsets.UTF_8);
    }
  }
}
