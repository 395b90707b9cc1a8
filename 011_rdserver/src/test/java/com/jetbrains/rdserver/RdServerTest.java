/*
 * Starts the application through PluginTestUtil and checks two things the host plug-in sets up.
 * Each class its descriptor declares can be created for an opened project. The "rdServer" starter,
 * given a folder on its command line, opens that folder as a project.
 */
package com.jetbrains.rdserver;

import com.intellij.openapi.application.ModernApplicationStarter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.testFramework.PluginTestUtil;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static com.intellij.ide.ApplicationStartersKt.findStarter;
import static org.junit.jupiter.api.Assertions.*;

class RdServerTest {
  @Test
  void descriptorRegistersWhatTheHostCreates(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // Every declared class is created against the opened project, and a null instance fails with
    // that class's name as the message.
    var created = PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("011_rdserver"), project);
    created.forEach((name, instance) -> assertNotNull(instance, name));
  }

  @Test
  void serverStarterHandsItsCommandLineOnAndOpensTheFolder(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    var starter = (ModernApplicationStarter)findStarter("rdServer");
    // runBlocking returns only when the suspending start has finished, so the project is open
    // before the check below.
    BuildersKt.runBlocking(Dispatchers.getUnconfined(), (scope, continuation) ->
      starter.start(List.of("rdServer", folder.toString()), continuation));
    // The opened project is found by comparing its base path with the temporary folder.
    assertTrue(Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                 .anyMatch(p -> Path.of(p.getBasePath()).equals(folder)), "project opened");
  }
}
