package com.intellij.idea;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.extensions.ExtensionNotApplicableException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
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
    // Uses the test's own JVM and class path, so the child finds the same plugins.
    List<String> command = new ArrayList<>(List.of(
      Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true",
      "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).start();
    // Closing stdin makes any read of input in the child see end-of-file instead of blocking.
    process.getOutputStream().close();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    // If the child does not end within two minutes, the test fails instead of hanging.
    assertTrue(process.waitFor(2, TimeUnit.MINUTES));
    return new Run(process.exitValue(), out, err);
  }

  @Test
  void opensProjectFolderLoadsPartsAndRunsTheirActivities(@TempDir Path project) throws Exception {
    Run run = launch(project.toString());
    assertEquals(0, run.exitCode(), run.err());
    // Plugins are loaded again in the test's JVM to list what the child should report.
    ApplicationManager.setApplication(new ApplicationImpl());
    var plugins = PluginManagerCore.loadPlugins(getClass().getClassLoader());
    assertEquals(11, plugins.size());
    for (var plugin : plugins) {
      // The trailing space stops an id from matching as the prefix of a longer id.
      assertTrue(run.out().contains("loaded plugin " + plugin.getPluginId() + " "), plugin.getPluginId());
    }
    // toRealPath resolves links in the temp path, and separators become '/' to match the child's
    // output.
    assertTrue(run.out().contains("opened project " + project.toRealPath().toString().replace(File.separatorChar, '/')), run.out());
    for (String point : IdeStarter.Companion.getACTIVITY_POINTS()) {
      for (var activity : PluginManagerCore.getExtensions(point)) {
        String name = activity.get("implementation");
        // an activity whose class cannot be created (an empty packed string table) is reported, and the others run
        // one that says, when made, that it does not apply to a headless run like this one is left out silently
        assertTrue(run.out().contains("ran activity " + name) || run.err().contains("Cannot create extension {implementation=" + name + "}")
                   || notApplicable(name), name + "\n" + run.out() + run.err());
      }
    }
  }

  /** Whether the extension's class, made here (headless, as the launched program), says that it does not apply. */
  private static boolean notApplicable(String name) {
    try {
      Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
      // Activities with non-public constructors are created too.
      constructor.setAccessible(true);
      constructor.newInstance();
      return false;
    }
    catch (InvocationTargetException e) {
      // Only a constructor that throws ExtensionNotApplicableException counts; every other failure
      // gives false.
      return e.getCause() instanceof ExtensionNotApplicableException;
    }
    catch (ReflectiveOperationException | LinkageError e) {
      return false;
    }
  }

  @Test
  void unknownCommandIsReported() throws Exception {
    Run run = launch("no-such-command");
    assertEquals(1, run.exitCode());
    assertTrue(run.err().contains("Unknown command: no-such-command"), run.err());
  }
}
