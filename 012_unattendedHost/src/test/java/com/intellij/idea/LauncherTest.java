package com.intellij.idea;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the program as the README does: the launcher's main on the parts' class path. */
class LauncherTest {
  record Run(int exitCode, String out, String err) { }

  static Run launch(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(
      Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true",
      "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).start();
    process.getOutputStream().close();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(2, TimeUnit.MINUTES));
    return new Run(process.exitValue(), out, err);
  }

  @Test
  void opensProjectFolderLoadsPartsAndRunsTheirActivities(@TempDir Path project) throws Exception {
    Run run = launch(project.toString());
    assertEquals(0, run.exitCode(), run.err());
    ApplicationManager.setApplication(new ApplicationImpl());
    var plugins = PluginManagerCore.loadPlugins(getClass().getClassLoader());
    assertEquals(11, plugins.size());
    for (var plugin : plugins) {
      assertTrue(run.out().contains("loaded plugin " + plugin.getPluginId() + " "), plugin.getPluginId());
    }
    assertTrue(run.out().contains("opened project " + project.toRealPath().toString().replace(File.separatorChar, '/')), run.out());
    for (String point : IdeStarter.Companion.getACTIVITY_POINTS()) {
      for (var activity : PluginManagerCore.getExtensions(point)) {
        String name = activity.get("implementation");
        // an activity whose class cannot be created (an empty packed string table) is reported, and the others run
        assertTrue(run.out().contains("ran activity " + name) || run.err().contains("Cannot create extension {implementation=" + name + "}"),
                   name + "\n" + run.out() + run.err());
      }
    }
  }

  @Test
  void unknownCommandIsReported() throws Exception {
    Run run = launch("no-such-command");
    assertEquals(1, run.exitCode());
    assertTrue(run.err().contains("Unknown command: no-such-command"), run.err());
  }
}
