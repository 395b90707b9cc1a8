/*
 * Checks the host's pieces inside a started test application. It covers the classes the descriptor
 * declares, the freeze flag fed from the performance topic, the listening socket and its link, the
 * backend-registration command, and the export of pooled errors to a client's logger model. Each
 * test starts the application itself before it uses any service.
 */
package com.jetbrains.rdserver.unattendedHost;

import com.intellij.diagnostic.IdePerformanceListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.rdserver.ports.FixedServerPort;
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.intellij.diagnostic.LogMessage;
import com.intellij.diagnostic.MessagePool;
import com.intellij.ide.CliResult;
import com.jetbrains.ide.model.loggers.LoggerModel;
import com.jetbrains.rd.util.lifetime.Lifetime;
import com.jetbrains.rdserver.unattendedHost.logs.BackendMessagePoolExporter;
import kotlin.Unit;
import com.intellij.openapi.application.PathManager;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;

import static com.intellij.ide.ApplicationStartersKt.findStarter;
import static org.junit.jupiter.api.Assertions.*;

class UnattendedHostTest {
  @Test
  void descriptorRegistersWhatTheHostCreates(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // Every class the module's descriptor declares must be creatable against the open project; a
    // failure names the entry that came out null.
    var created = PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("012_unattendedHost"), project);
    created.forEach((name, instance) -> assertNotNull(instance, name));
    assertInstanceOf(UnattendedHostUniversalStarter.class, findStarter("remoteDevHost"));
  }

  @Test
  void uiFreezesOfTheBackendReachTheDiagnosticsService(@TempDir Path reportDir) throws Exception {
    PluginTestUtil.startApplication();
    // A freeze start and a freeze finish published on the bus must flip the service's flag to true
    // and back to false; 1000 is the freeze length handed to the listeners.
    var publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(IdePerformanceListener.TOPIC);
    publisher.uiFreezeStarted(reportDir);
    assertTrue(UnattendedHostUiDiagnosticsService.INSTANCE.isBackendUnresponsive().getValue());
    publisher.uiFreezeFinished(1000, reportDir);
    assertFalse(UnattendedHostUiDiagnosticsService.INSTANCE.isBackendUnresponsive().getValue());
  }

  @Test
  void hostListensWhereItsLinkPoints() throws Exception {
    PluginTestUtil.startApplication();
    UnattendedModeManagerImpl manager = UnattendedModeManagerImpl.getInstance();
    assertNull(manager.remoteDevDirectLink());
    manager.initUnattendedMode(InetAddress.getLoopbackAddress(), new FixedServerPort(0));
    // The link carries the host and port of the opened socket, so a plain connection to them must
    // succeed.
    URI link = URI.create(manager.remoteDevDirectLink());
    try (Socket socket = new Socket(link.getHost(), link.getPort())) {
      assertTrue(socket.isConnected());
    }
    // A second init is refused by the check on an existing socket, whatever its arguments.
    assertThrows(IllegalStateException.class, () -> manager.initUnattendedMode(null, new FixedServerPort(0)));
  }

  @Test
  void registerBackendLocationLinksTheIdeHomeIntoTheFolder(@TempDir Path backends) throws Exception {
    PluginTestUtil.startApplication();
    var starter = (UnattendedRegisterBackendLocationStarter)findStarter("registerBackendLocation");
    Path home = Path.of(PathManager.getHomePath()).toAbsolutePath();
    // The link is expected at dist/<home folder name>, e.g. backends/dist/idea for a home named
    // idea; dist does not exist yet, so the command has to create it.
    Path link = backends.resolve("dist").resolve(home.getFileName().toString());
    CliResult result = run(starter, List.of("registerBackendLocation", backends.resolve("dist").toString()));
    assertEquals(0, result.getExitCode(), result.getMessage());
    assertEquals(home, Files.readSymbolicLink(link));
    // A second run finds the link and fails with exit code 1; a command without a folder gets the
    // usage message and 1 as well.
    assertEquals(1, run(starter, List.of("registerBackendLocation", backends.resolve("dist").toString())).getExitCode());
    assertEquals(1, run(starter, List.of("registerBackendLocation")).getExitCode());
  }

  /**
   * Calls the suspend command handler from Java through runBlocking, passing the continuation;
   * this goes around start, which would print the result and exit the application.
   */
  private static CliResult run(UnattendedRegisterBackendLocationStarter starter, List<String> args) throws InterruptedException {
    return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                                  (scope, continuation) -> starter.processExternalCommandLine(args, null, continuation));
  }

  @Test
  void backendErrorsReachEachClientsLoggerModel() throws Exception {
    PluginTestUtil.startApplication();
    // The first error is pooled before the exporter's listener exists and the second after it, so
    // the expected list checks that both earlier and new errors arrive, in order.
    MessagePool.getInstance().addIdeFatalMessage(new LogMessage(new IllegalStateException("first"), null));
    LoggerModel model = new LoggerModel();
    List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    model.getBackendErrors().advise(Lifetime.Companion.getEternal(), error -> { received.add(error.getMessage()); return Unit.INSTANCE; });
    var job = BackendMessagePoolExporter.Companion.getInstance().new MyLoggerExtListener().extensionCreated(model);
    MessagePool.getInstance().addIdeFatalMessage(new LogMessage(new IllegalStateException("second"), "second error"));
    // Polls for up to 100 × 20 ms = 2 s until both errors have arrived.
    for (int i = 0; i < 100 && received.size() < 2; i++) Thread.sleep(20);
    // Cancelling the collecting job stops any further delivery to this model.
    job.cancel(null);
    assertEquals(List.of("java.lang.IllegalStateException: first", "second error"), received);
  }
}
