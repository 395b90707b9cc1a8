package com.jetbrains.php.profiler;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.profiler.xdebug.XdebugAnalyzeProfilerSnapshotAction;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import com.jetbrains.php.profiler.xdebug.model2.XModel;
import com.jetbrains.php.profiler.xdebug.model2.XModelBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PhpProfilerTest {
  @Test
  void xdebugSnapshotIsReadIntoCallsAndCounts(@TempDir Path folder) throws Exception {
    assumeTrue(com.jetbrains.php.debug.PhpDebugTest.phpHasXdebug(), "php with Xdebug is not installed");
    Files.writeString(folder.resolve("p.php"), "<?php\nfunction greet($n) { return \"Hello, $n\"; }\ngreet('a');\ngreet('b');\n");
    Process php = new ProcessBuilder("php", "-dxdebug.mode=profile", "-dxdebug.output_dir=" + folder,
                                     "-dxdebug.profiler_output_name=cachegrind.out", "p.php").directory(folder.toFile()).start();
    assertTrue(php.waitFor(20, TimeUnit.SECONDS));
    Path snapshot;
    try (var files = Files.list(folder)) {
      // compressed (cachegrind.out.gz) where Xdebug has zlib
      snapshot = files.filter(f -> f.getFileName().toString().startsWith("cachegrind.out")).findFirst().orElseThrow();
    }
    XModel model = read(folder, snapshot);
    XCallable main = model.getCallees(XCallable.CALLABLE_ROOT).stream().filter(c -> c.myFunctionName.equals("{main}")).findFirst().orElseThrow();
    XCallable greet = model.getCallees(main).stream().filter(c -> c.myFunctionName.equals("greet")).findFirst().orElseThrow();
    assertEquals(2, model.getInvocationCount(greet));
    assertTrue(model.getCumulativeTime(main) >= model.getCumulativeTime(greet));
  }

  @Test
  void aSnapshotThatIsNotCachegrindIsRefused(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("cachegrind.out"), "version: 1\ncreator: xdebug 3.2.0\n\nevents: Time_(10ns)\n\nfl=(1)\nnot a cost line\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(folder.resolve("cachegrind.out").toString());
    assertTrue(XdebugAnalyzeProfilerSnapshotAction.buildModel(new EmptyProgressIndicator(), new XModelBuilder(), new VirtualFile[]{file}, project));
  }

  private static XModel read(Path folder, Path snapshot) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(snapshot.toString());
    XModelBuilder builder = new XModelBuilder();
    assertFalse(XdebugAnalyzeProfilerSnapshotAction.buildModel(new EmptyProgressIndicator(), builder, new VirtualFile[]{file}, project));
    builder.onFinished();
    return builder.getModel();
  }
}
