package com.jetbrains.php.profiler;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.profiler.ui.xmodel.XProfilerView;
import com.jetbrains.php.profiler.xdebug.XdebugAnalyzeProfilerSnapshotAction;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import com.jetbrains.php.profiler.xdebug.model2.XModel;
import com.jetbrains.php.profiler.xdebug.model2.XModelBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PhpProfilerTest {
  @Test
  void xdebugSnapshotIsReadIntoCallsAndCounts(@TempDir Path folder) throws Exception {
    XModel model = profile(folder);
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

  /** The registered editor of a snapshot shows its callables by time, the most expensive first, and the callers of
   * the one selected. */
  @Test
  void aSnapshotOpensInItsViewOfCallablesAndTheirCallers(@TempDir Path folder) throws Exception {
    XModel model = profile(folder);
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile snapshot = new LightVirtualFile("cachegrind.out", ProfilerSnapshotFileType.INSTANCE, "");
    XModel.store(snapshot, model);
    FileEditorProvider provider = ExtensionPointName.<FileEditorProvider>create("com.intellij.fileEditorProvider").getExtensionList().stream()
      .filter(p -> p instanceof ProfilerSnapshotFileEditorProvider && p.accept(project, snapshot)).findFirst().orElseThrow();
    List<String> callers = new ArrayList<>();
    AtomicReference<FileEditor> view = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      view.set(provider.createEditor(project, snapshot));
      JTable statistics = (JTable)view.get().getPreferredFocusedComponent();
      assertEquals("{main}", ((XCallable)statistics.getValueAt(0, 0)).myFunctionName);
      for (int row = 0; row < statistics.getRowCount(); row++) {
        if (((XCallable)statistics.getValueAt(row, 0)).myFunctionName.equals("greet")) statistics.setRowSelectionInterval(row, row);
      }
    });
    for (long end = System.currentTimeMillis() + 10000; callers.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(50)) {
      SwingUtilities.invokeAndWait(() -> {
        callers.clear();
        XProfilerView.CallersTreeView tree = UIUtil.findComponentOfType(view.get().getComponent(), XProfilerView.CallersTreeView.class);
        tree.getTree().expandRow(0);
        for (int row = 0; row < tree.getRowCount(); row++) callers.add(((XCallable)tree.getValueAt(row, 0)).myFunctionName);
      });
    }
    assertEquals(List.of("greet", "{main}"), callers);
  }

  private static XModel profile(Path folder) throws Exception {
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
    return read(folder, snapshot);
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
