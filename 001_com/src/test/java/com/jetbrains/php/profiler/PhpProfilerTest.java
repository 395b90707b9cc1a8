/*
 * Reads Xdebug cachegrind snapshots into an XModel and shows them in the registered snapshot
 * editor. A snapshot comes either from running php with Xdebug's profiler on a small script,
 * through profile, or from the SNAPSHOT text written by hand. Both go through read, which opens a
 * project on the folder and feeds the file to XdebugAnalyzeProfilerSnapshotAction.buildModel.
 * Model tests look callables up under XCallable.CALLABLE_ROOT and check counts, times and memory.
 * View tests attach a model to an empty LightVirtualFile, create the editor from the matching
 * provider and read its Swing tables on the event thread.
 */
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
import com.jetbrains.php.profiler.xdebug.model2.XCall;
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
    // {main} is looked up among the root's callees and greet among {main}'s callees; orElseThrow
    // fails the test if either is absent.
    XCallable main = model.getCallees(XCallable.CALLABLE_ROOT).stream().filter(c -> c.myFunctionName.equals("{main}")).findFirst().orElseThrow();
    XCallable greet = model.getCallees(main).stream().filter(c -> c.myFunctionName.equals("greet")).findFirst().orElseThrow();
    // The script calls greet twice, once with 'a' and once with 'b'.
    assertEquals(2, model.getInvocationCount(greet));
    // Measured times vary from run to run, so this check only orders the two totals.
    assertTrue(model.getCumulativeTime(main) >= model.getCumulativeTime(greet));
  }

  @Test
  void aSnapshotThatIsNotCachegrindIsRefused(@TempDir Path folder) throws Exception {
    // After fl=(1) the file has text that is not a cost line.
    Files.writeString(folder.resolve("cachegrind.out"), "version: 1\ncreator: xdebug 3.2.0\n\nevents: Time_(10ns)\n\nfl=(1)\nnot a cost line\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(folder.resolve("cachegrind.out").toString());
    // buildModel is expected to return true for this file, whereas read expects false for a
    // snapshot it takes in.
    assertTrue(XdebugAnalyzeProfilerSnapshotAction.buildModel(new EmptyProgressIndicator(), new XModelBuilder(), new VirtualFile[]{file}, project));
  }

  /** The registered editor of a snapshot shows its callables by time, the most expensive first, and the callers of
   * the one selected. */
  @Test
  void aSnapshotOpensInItsViewOfCallablesAndTheirCallers(@TempDir Path folder) throws Exception {
    XModel model = profile(folder);
    Project project = PluginTestUtil.openProject(folder);
    // The file's content is empty; the model read above is attached to it with XModel.store before
    // the editor is created.
    VirtualFile snapshot = new LightVirtualFile("cachegrind.out", ProfilerSnapshotFileType.INSTANCE, "");
    XModel.store(snapshot, model);
    // Of all registered file editor providers, this takes the snapshot provider that accepts this
    // file, failing if there is none.
    FileEditorProvider provider = ExtensionPointName.<FileEditorProvider>create("com.intellij.fileEditorProvider").getExtensionList().stream()
      .filter(p -> p instanceof ProfilerSnapshotFileEditorProvider && p.accept(project, snapshot)).findFirst().orElseThrow();
    List<String> callers = new ArrayList<>();
    AtomicReference<FileEditor> view = new AtomicReference<>();
    // The Swing components are created and read on the event dispatch thread, and invokeAndWait
    // holds the test until that is done.
    SwingUtilities.invokeAndWait(() -> {
      view.set(provider.createEditor(project, snapshot));
      JTable statistics = (JTable)view.get().getPreferredFocusedComponent();
      // Row 0 of the statistics table must be {main}, the callable with the most time.
      assertEquals("{main}", ((XCallable)statistics.getValueAt(0, 0)).myFunctionName);
      for (int row = 0; row < statistics.getRowCount(); row++) {
        // Greet's row is selected here, and the callers tree is read for it below.
        if (((XCallable)statistics.getValueAt(row, 0)).myFunctionName.equals("greet")) statistics.setRowSelectionInterval(row, row);
      }
    });
    // Polls every 50 ms, for 10 seconds at most, until the callers tree yields at least two names.
    // If time runs out, the assertion below fails on whatever was last read.
    for (long end = System.currentTimeMillis() + 10000; callers.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(50)) {
      SwingUtilities.invokeAndWait(() -> {
        // Each pass clears the list, so only the latest reading counts.
        callers.clear();
        XProfilerView.CallersTreeView tree = UIUtil.findComponentOfType(view.get().getComponent(), XProfilerView.CallersTreeView.class);
        // Row 0 is expanded so the callers under it become rows too.
        tree.getTree().expandRow(0);
        for (int row = 0; row < tree.getRowCount(); row++) callers.add(((XCallable)tree.getValueAt(row, 0)).myFunctionName);
      });
    }
    // greet comes first, then its caller {main} under it.
    assertEquals(List.of("greet", "{main}"), callers);
  }

  /** Calls of a function made from one call are merged with their memory, which a recursion's total does not count twice. */
  @Test
  void repeatedCallsOfAFunctionKeepTheirMemory(@TempDir Path folder) throws Exception {
    // read gets the path that Files.writeString returns, so the written snapshot is read in place.
    XModel model = read(folder, Files.writeString(folder.resolve("cachegrind.out"), SNAPSHOT));
    // Each cost line gives a line number, then time in 10 ns, then memory in bytes, and the line
    // after calls= is that call's inclusive cost. f's self memory in its three blocks is 40, 60
    // and 50, and the outer block lists its two inner calls at 40 and 60. The total 150 is 50 + 40
    // + 60, the same 150 as {main}'s call of f, so the inner calls are not added twice.
    assertEquals(150, model.getCumulativeMemory(f(model)));
  }

  /** Xdebug 3 writes times in 10 ns, also in a file of appended snapshots. */
  @Test
  void appendedSnapshotsOfXdebug3AreReadInItsTimeUnit(@TempDir Path folder) throws Exception {
    // The file begins with a newline and the separator line before the snapshot, as a file with
    // appended snapshots does.
    XModel model = read(folder, Files.writeString(folder.resolve("cachegrind.out"), "\n" + SEPARATOR + "\n" + SNAPSHOT));
    // {main}'s call of f costs 500 units of 10 ns, which is 5000 ns, and the expected 5 matches
    // that.
    assertEquals(5, model.getCumulativeTime(f(model)));
  }

  /** Clicking a column's header of the call tree sorts the calls under each call, leaves included. */
  @Test
  void theCallTreeIsSortedByAColumn(@TempDir Path folder) throws Exception {
    XModel model = read(folder, Files.writeString(folder.resolve("cachegrind.out"), SNAPSHOT));
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile snapshot = new LightVirtualFile("cachegrind.out", ProfilerSnapshotFileType.INSTANCE, "");
    XModel.store(snapshot, model);
    FileEditorProvider provider = ExtensionPointName.<FileEditorProvider>create("com.intellij.fileEditorProvider").getExtensionList().stream()
      .filter(p -> p instanceof ProfilerSnapshotFileEditorProvider && p.accept(project, snapshot)).findFirst().orElseThrow();
    SwingUtilities.invokeAndWait(() -> {
      XProfilerView.CallTreeView tree = UIUtil.findComponentOfType(provider.createEditor(project, snapshot).getComponent(), XProfilerView.CallTreeView.class);
      // getRowCount is read again on each pass, so rows that appear through expanding are reached
      // and expanded too.
      for (int row = 0; row < tree.getTree().getRowCount(); row++) tree.getTree().expandRow(row);
      // Sorts by column 1, as one click on that header does.
      tree.getRowSorter().toggleSortOrder(1);
      List<String> calls = new ArrayList<>();
      // Row 0 is skipped; each later row is read as an XCall and named by its callable.
      for (int row = 1; row < tree.getRowCount(); row++) calls.add(((XCall)tree.getValueAt(row, 0)).getCallable().myFunctionName);
      // The rows after the first, in order, are {main}, the f it calls and a single f below that.
      assertEquals(List.of("{main}", "f", "f"), calls);
    });
  }

  /**
   * The line that divides snapshots in a file holding several.
   */
  private static final String SEPARATOR = "==== NEW PROFILING FILE ==============================================";
  /** {main} calls f, which calls itself twice. */
  private static final String SNAPSHOT = """
    version: 1
    creator: xdebug 3.2.0 (PHP 8.2.0)
    cmd: p.php
    part: 1
    positions: line

    events: Time_(10ns) Memory_(bytes)

    fl=(1) p.php
    fn=(1) f
    2 100 40

    fl=(1)
    fn=(1)
    2 100 60

    fl=(1)
    fn=(1)
    2 300 50
    cfl=(1)
    cfn=(1)
    calls=1 0 0
    3 100 40
    cfl=(1)
    cfn=(1)
    calls=1 0 0
    4 100 60

    fl=(1)
    fn=(2) {main}
    1 100 0
    cfl=(1)
    cfn=(1)
    calls=1 0 0
    5 500 150

    summary: 600 150
    """;

  private static XCallable f(XModel model) {
    XCallable main = model.getCallees(XCallable.CALLABLE_ROOT).stream().filter(c -> c.myFunctionName.equals("{main}")).findFirst().orElseThrow();
    return model.getCallees(main).stream().filter(c -> c.myFunctionName.equals("f")).findFirst().orElseThrow();
  }

  private static XModel profile(Path folder) throws Exception {
    // Skips the test, rather than failing it, where php with Xdebug is not installed.
    assumeTrue(com.jetbrains.php.debug.PhpDebugTest.phpHasXdebug(), "php with Xdebug is not installed");
    Files.writeString(folder.resolve("p.php"), "<?php\nfunction greet($n) { return \"Hello, $n\"; }\ngreet('a');\ngreet('b');\n");
    // The profiler writes into the temporary folder under the fixed name cachegrind.out.
    Process php = new ProcessBuilder("php", "-dxdebug.mode=profile", "-dxdebug.output_dir=" + folder,
                                     "-dxdebug.profiler_output_name=cachegrind.out", "p.php").directory(folder.toFile()).start();
    // Fails if php is still running after 20 seconds.
    assertTrue(php.waitFor(20, TimeUnit.SECONDS));
    Path snapshot;
    // try-with-resources closes the stream that Files.list opens.
    try (var files = Files.list(folder)) {
      // compressed (cachegrind.out.gz) where Xdebug has zlib
      snapshot = files.filter(f -> f.getFileName().toString().startsWith("cachegrind.out")).findFirst().orElseThrow();
    }
    return read(folder, snapshot);
  }

  private static XModel read(Path folder, Path snapshot) throws Exception {
    // Every test in this class starts the application before opening a project, as here.
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(snapshot.toString());
    XModelBuilder builder = new XModelBuilder();
    // The builder is filled during buildModel, and onFinished is called before getModel; this
    // helper keeps that order.
    assertFalse(XdebugAnalyzeProfilerSnapshotAction.buildModel(new EmptyProgressIndicator(), builder, new VirtualFile[]{file}, project));
    builder.onFinished();
    return builder.getModel();
  }
}
