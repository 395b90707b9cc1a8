/*
 * Loads one or more Xdebug profiler snapshot files chosen by the user into an XModelBuilder on a
 * cancellable background task, then opens the resulting model in the profiler view. processFiles
 * drives buildModel, which calls parse per file; parse unwraps any supported compression and hands
 * a line reader to parseFile, which splits single or concatenated snapshots and sends each through
 * parseSnapshot and parseCall into the builder's callStarted, processSubCall and callFinished
 * events. The builder's version-3 flag, set from each snapshot's creator line, changes how every
 * later time value is scaled. Compressed name ids are kept in two maps that are created fresh for
 * each file.
 */
package com.jetbrains.php.profiler.xdebug;

import com.google.common.io.CountingInputStream;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.VersionUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.profiler.PhpSnapshotFormatException;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.xdebug.model2.XModelBuilder;
import com.jetbrains.php.profiler.xdebug.model2.XModelBuilderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.jetbrains.annotations.NotNull;

public class XdebugAnalyzeProfilerSnapshotAction extends DumbAwareAction {
  private static final Logger LOG = Logger.getInstance(XdebugAnalyzeProfilerSnapshotAction.class);
  /**
   * Returned by getName when a compressed reference such as "(7)" names an id that no earlier line
   * of the same file defined.
   */
  public static final String UNDEFINED_NAME = "<Undefined>";
  /**
   * Matches the creator header line and captures its version, e.g. "creator: xdebug 3.1.2 (PHP
   * 8.1)" yields "3.1.2"; the patch part is optional, so "creator: xdebug 2.9" also matches.
   */
  public static final Pattern XDEBUG_VERSION_PATTERN = Pattern.compile("creator: xdebug ([\\d]+\\.[\\d]+\\.?[\\d]*).*");

  private static final String FILE_NAME_PATTERN = "fl=";
  private static final String FUNCTION_NAME_PATTERN = "fn=";
  private static final String CALLEE_FILE_NAME_PATTERN = "cfl=";
  private static final String CALLEE_FUNCTION_NAME_PATTERN = "cfn=";
  private static final String CALLS_PATTERN = "calls=";

  @Override
  public void actionPerformed(@NotNull final AnActionEvent e) {
    final Project project = e.getProject();
    // Holds because update enables this action only when the event has a project.
    assert project != null;

    FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor();
    fileChooserDescriptor.setTitle(PhpBundle.message("profiler.xdebug.file.chooser.title"));
    final VirtualFile[] files = FileChooser.chooseFiles(fileChooserDescriptor, project, null);
    // An empty selection, such as a cancelled chooser, is handled by processFiles returning early.
    processFiles(project, files);
  }

  public static void processFiles(final Project project, final VirtualFile[] files) {
    if (files.length == 0) {
      return;
    }
    // The task can be cancelled, and parseSnapshot's checkCanceled calls let the user stop a long
    // parse.
    ProgressManager.getInstance().run(
      new Task.Backgroundable(project, PhpBundle.message("profiler.xdebug.task.title"), true, PerformInBackgroundOption.DEAF) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          final XModelBuilder snapshotBuilder = new XModelBuilder();
          // buildModel returns true after it has already shown an error notification, so nothing
          // is opened on failure.
          if (buildModel(indicator, snapshotBuilder, files, project)) {
            return;
          }
          String fileName;
          if (files.length == 1) {
            fileName = files[0].getName();
          }
          else {
            // With several files the snapshot is titled after the first one plus "...", e.g.
            // "a.out..." for two files.
            fileName = files[0].getName() + "...";
          }
          // Called only after every file has parsed, so the model is finalised once across all
          // files.
          snapshotBuilder.onFinished();
          ProfilerUtil.openProfilerXDebugSnapshot(project, fileName, snapshotBuilder.getModel());
        }
      }
    );
  }

  /**
   * Returns true on failure and false on success, which is the reverse of a usual success flag.
   * Parsing stops at the first file that throws, so later files are not read.
   */
  public static boolean buildModel(@NotNull final ProgressIndicator indicator,
                                    final  XModelBuilder snapshotBuilder, final VirtualFile[] files, final Project project) {
    long summarySize = 0L;
    // All files are registered with the builder, and their sizes totalled, before any of them is
    // parsed.
    for (VirtualFile file : files) {
      summarySize += file.getLength();
      snapshotBuilder.addVirtualFile(file);
    }
    // Starts at 1 rather than 0 and is only used in the final debug log line.
    long summaryTime = 1L;
    try {
      for (@NotNull VirtualFile file : files) {
        final String fileName = file.getName();
        LOG.debug("Start parsing '" + fileName + "' size: " + file.getLength() / 1048576L);
        long beginTime = System.currentTimeMillis();
        indicator.setText(PhpBundle.message("profiler.xdebug.task.parsing", fileName));
        indicator.setIndeterminate(false);
        // Fresh maps per file mean a compressed id such as "(3)" defined in one file never
        // resolves in another.
        final Map<Integer, String> fileNames = new HashMap<>();
        final Map<Integer, String> functionNames = new HashMap<>();
        parse(file, snapshotBuilder, indicator, fileNames, functionNames);
        long endTime = System.currentTimeMillis();
        final long time = endTime - beginTime;
        summaryTime += time;
        LOG.debug("Analyzing xdebug profiler snapshot took " + time / 1000.0 + " s.");
      }
    }
    catch (PhpSnapshotFormatException e) {
      String title = PhpBundle.message("notification.title.incorrect.profiler.snapshot.format");
      ProfilerUtil.NOTIFICATION_GROUP.createNotification(title, e.getMessage(), NotificationType.ERROR).notify(project);
      LOG.debug(e);
      return true;
    }
    catch (IOException e) {
      String title = PhpBundle.message("notification.title.cannot.read.snapshot");
      ProfilerUtil.NOTIFICATION_GROUP.createNotification(title, e.getMessage(), NotificationType.ERROR).notify(project);
      LOG.debug(e);
      return true;
    }
    LOG.debug("summary time: " + summaryTime / 1000L + "s. summary size: " + summarySize / 1048576L + " mb.");
    return false;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // Enabling only with a project keeps the assertion in actionPerformed from failing.
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  @NotNull
  @Override
  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  public static void parse(@NotNull VirtualFile file,
                            @NotNull XModelBuilderInterface builder,
                            @NotNull ProgressIndicator indicator,
                            final Map<Integer, String> fileNames,
                            final Map<Integer, String> methodNames) throws PhpSnapshotFormatException, IOException {
    final CountingInputStream initialFileCountingInputStream = new CountingInputStream(file.getInputStream());
    CountingInputStream fileDataStream;
    try {
      // The factory detects the compression format from the stream's leading bytes and throws
      // CompressorException when it finds no known one.
      final InputStream decompressedStream = new CompressorStreamFactory().createCompressorInputStream(initialFileCountingInputStream);
      // Wrapping the decompressed data in its own counter keeps decompressed bytes read separate
      // from raw file bytes read.
      fileDataStream = new CountingInputStream(decompressedStream);
    }
    catch (CompressorException e) {
      // not a known compressed format, read the file as is
      fileDataStream = initialFileCountingInputStream;
    }
    try {
      // The reader gets both counters and the on-disk length, so progress can be tied to raw bytes
      // even when the data is compressed.
      parseFile(builder, new XdebugProfilerSnapshotReader(fileDataStream, initialFileCountingInputStream, file.getLength()), indicator, fileNames, methodNames);
    }
    finally {
      // Both streams are closed, in order, even when parsing throws.
      fileDataStream.close();
      initialFileCountingInputStream.close();
    }
  }

  public static void parseFile(@NotNull XModelBuilderInterface builder,
                                @NotNull XdebugProfilerSnapshotReader reader,
                                @NotNull ProgressIndicator indicator,
                                final Map<Integer, String> fileNames,
                                final Map<Integer, String> methodNames) throws PhpSnapshotFormatException, IOException {
    //header
    final String line = reader.nextLine();
    // An empty first line marks a file with several concatenated snapshots, each introduced by the
    // separator line. Each snapshot's version and creator lines are read after its separator.
    if (line.isEmpty()) { //multiple snapshots
      // The loop ends at the first line that is not the exact separator text, including end of
      // input.
      while (StringUtil.equals(reader.rawNextLine(), "==== NEW PROFILING FILE ==============================================")) {
        reader.nextLine(); //version line
        // The line after the version line is the creator line that XDEBUG_VERSION_PATTERN matches.
        final Version snapshotVersion = VersionUtil.parseVersion(reader.nextLine(), XDEBUG_VERSION_PATTERN);
        // The flag is only ever set to true here, so once a version 3 or later snapshot is seen,
        // time division by 100 applies to all later snapshots that share this builder.
        if (snapshotVersion != null && snapshotVersion.isOrGreaterThan(3)) {
          builder.setVersionHigherThan3(true);
        }
        parseSnapshot(builder, reader, indicator, fileNames, methodNames);
      }
    }
    else { //single snapshot
      // In the single-snapshot branch the first line has already been consumed, so this second
      // line is the creator line.
      final String version = reader.nextLine();
      final Version parseVersion = VersionUtil.parseVersion(version, XDEBUG_VERSION_PATTERN);
      // parseVersion could be null if output isn't correct
      if (parseVersion != null && parseVersion.isOrGreaterThan(3)) {
        builder.setVersionHigherThan3(true);
      }
      parseSnapshot(builder, reader, indicator, fileNames, methodNames);
    }
  }

  private static void parseSnapshot(@NotNull XModelBuilderInterface builder,
                                    @NotNull XdebugProfilerSnapshotReader reader,
                                    @NotNull ProgressIndicator indicator,
                                    final Map<Integer, String> fileNames,
                                    final Map<Integer, String> methodNames) throws PhpSnapshotFormatException, IOException {
    // Each snapshot is bracketed by onSnapshotStarted and onSnapshotFinished around its call
    // records.
    builder.onSnapshotStarted();
    skipHeaders(reader);
    // Progress is updated after each stage from the reader's fraction, so the bar advances while
    // headers, events and calls are read.
    indicator.setFraction(reader.getFraction());
    final Set<String> events = parseEvents(reader);
    indicator.setFraction(reader.getFraction());
    // More than one event column means each cost line carries memory after time, e.g. "events:
    // Time Memory" gives two events.
    final boolean withMemoryData = events.size() > 1;
    builder.getModel().myXModelStorage.setWithMemory(withMemoryData);
    // parseCall returns false at an empty line, a "summary:" line or end of input, ending this
    // snapshot's records.
    while (parseCall(builder, reader, fileNames, methodNames, withMemoryData)) {
      indicator.checkCanceled();
      indicator.setFraction(reader.getFraction());
    }
    builder.onSnapshotFinished();
  }

  /**
   * Consumes header lines up to and including the first empty line.
   */
  private static void skipHeaders(@NotNull XdebugProfilerSnapshotReader reader) throws IOException {
    //noinspection StatementWithEmptyBody
    while (!reader.nextLine().isEmpty()) {
      //skip
    }
  }

  private static Set<String> parseEvents(@NotNull XdebugProfilerSnapshotReader reader) throws IOException {
    // "events:" line followed by an empty line
    final String eventString = reader.nextLine();
    // Splitting on spaces and dropping the "events:" token leaves only the event names; repeated
    // names collapse into one set entry.
    final Set<String> events = ContainerUtil.newHashSet(eventString.split(" "));
    events.remove("events:");
    reader.nextLine(); //empty line
    return events;
  }

  private static boolean parseCall(@NotNull XModelBuilderInterface builder,
                                    @NotNull XdebugProfilerSnapshotReader reader,
                                    final Map<Integer, String> fileNames,
                                    final Map<Integer, String> methodNames,
                                    boolean withMemory)
    throws PhpSnapshotFormatException, IOException {
    String fileName;
    String functionName;
    String line;
    line = reader.rawNextLine();
    // A null line means end of input, so a file may end without a summary line.
    if (line == null || line.isEmpty() || line.startsWith("summary:")) {
      // it's the end of snapshot
      return false;
    }
    fileName = XdebugProfilerSnapshotReader.parseLine(line, FILE_NAME_PATTERN, "incorrect file name");
    functionName = reader.parseNextLine(FUNCTION_NAME_PATTERN, "incorrect function name");
    // getName both records compressed definitions such as "(5) index.php" and resolves bare
    // references such as "(5)".
    fileName = getName(fileNames, fileName);
    if (UNDEFINED_NAME.equals(fileName)) {
      LOG.warn("Empty file name at offset: " + reader.getOffset());
    }
    functionName = getName(methodNames, functionName);
    if (UNDEFINED_NAME.equals(functionName)) {
      LOG.warn("Empty function name at offset: " + reader.getOffset());
    }

    line = "";
    // When the function is not {main}, line stays empty so the cost line is read below.
    if ("{main}".equals(functionName)) {
      // Code run in the global scope, outside of any function, is shown by Xdebug as the "{main}" element in the tree.
      // This structure is slightly different from the other calls in the tree:
      // line numbers and measures are stored on a separate lines rather than on one line with "fn=" declaration.
      // Several structure variations are handled to support different Xdebug outputs.

      // either:
      // calls=1 0
      // 2 88 88
      line = reader.nextLine();
      if (line.isEmpty()) {
        // or:
        // 2 38909 123 496496901
        // calls=1 0
        // 2 88 88
        reader.nextLine(); //should be calls=1 0
        // skip 2 88 88
        reader.nextLine();
      }
    }
    int lineNumber;
    long ownTime;
    long ownMemory = 0;
    try {
      // Empty here means either a non-{main} call or a {main} block whose extra lines were
      // skipped, so the next raw line is the cost line.
      if (line.isEmpty()) {
        line = reader.rawNextLine();
      }
      assert line != null;
      final List<String> parameters = StringUtil.split(line, " ");
      lineNumber = Integer.parseInt(parameters.get(0));
      ownTime = parseOwnTime(parameters.get(1), builder.isVersionIsHigherThan3());
      if (withMemory) {
        ownMemory = parseOwnMemory(parameters.get(2));
      }
    }
    catch (Exception e) {
      throw new PhpSnapshotFormatException(e.getMessage());
    }
    if (withMemory) {
      builder.callStarted(fileName, functionName, lineNumber, ownTime, ownMemory);
    }
    else {
      builder.callStarted(fileName, functionName, lineNumber, ownTime);
    }
    List<Long> timeList = new ArrayList<>();
    List<Long> memoryList = new ArrayList<>();
    List<String> data;
    // readSubCallData returns null at the empty line that ends this call's block, so continue
    // jumps to the loop test and exits.
    do {
      data = readSubCallData(reader);
      if (data == null) {
        continue;
      }
      long subCallTime = parseOwnTime(data.get(1), builder.isVersionIsHigherThan3());
      // Sub-calls with a negative time are left out of timeList.
      if (subCallTime >= 0) {
        timeList.add(subCallTime);
      }
      if (data.size() > 2) {
        long subCallMemory = parseOwnMemory(data.get(2));
        memoryList.add(subCallMemory);
      }
    }
    while (data != null);
    // Sub-calls are passed to the builder from the last one read to the first.
    for (int i = timeList.size() - 1; i >= 0; --i) {
      if (withMemory) {
        builder.processSubCall(timeList.get(i), memoryList.get(i));
      }
      else {
        builder.processSubCall(timeList.get(i));
      }
    }
    // Each callStarted is matched by exactly one callFinished before the next record is parsed.
    builder.callFinished(withMemory);
    return true;
  }

  /**
   * Version 3 and later values are divided by 100 with integer division, e.g. 12345 becomes 123.
   */
  private static long parseOwnTime(String ownTimeText, boolean isHigherThan3) {
    long time = parseLongData(ownTimeText);
    if (isHigherThan3) {
      time /= 100;
    }
    return time;
  }

  private static long parseOwnMemory(String ownTimeText) {
    // Negative values are made positive, e.g. -2048 becomes 2048.
    return Math.abs(parseLongData(ownTimeText)); //remove negative memory
  }

  /**
   * Text that is not a valid long is logged and counted as 0, so one bad number does not stop the
   * parse.
   */
  private static long parseLongData(String dataText) {
    long time;
    try {
      time = Long.parseLong(dataText);
    }
    catch (NumberFormatException nfe) {
      LOG.warn("Unable to parse own time");
      time = 0;
    }
    return time;
  }

  @NotNull
  private static String getName(final Map<Integer, String> names, final String argName) {
    String[] ans = argName.split(" ");
    if (ans.length > 1) { // There is a name
      // Taking everything after the first space keeps names that contain spaces intact.
      final String name = argName.substring(ans[0].length() + 1);
      final String number = ans[0];
      if (number.startsWith("(") && number.endsWith(")")) {
        final String numberString = number.substring(1, number.length() - 1);
        final Integer num = Integer.parseInt(numberString);
        names.put(num, name);
        return name;
      }
      // A multi-word value without a parenthesised id at its start is returned whole.
      return argName;
    }
    final String name = ans[0];
    if (name.startsWith("(") && name.endsWith(")")) {
      final String numberString = name.substring(1, name.length() - 1);
      final Integer num = Integer.parseInt(numberString);
      final String fileName = names.get(num);
      return fileName != null ? fileName : UNDEFINED_NAME;
    }
    return name;
  }

  /**
   * Reads one sub-call block: an optional "cfl=" line, a required "cfn=" line, a "calls=" line,
   * then the cost line. The callee names are checked but not returned. The returned list holds the
   * fields of the cost line, where index 1 is the time and index 2, when present, is the memory.
   */
  private static List<String> readSubCallData(@NotNull XdebugProfilerSnapshotReader reader) throws PhpSnapshotFormatException, IOException {
    final String nextLine = reader.nextLine();
    // An empty line ends the current call's list of sub-calls.
    if (nextLine.isEmpty()) return null;
    final String calleeFunctionNameLine;
    if (XdebugProfilerSnapshotReader.tryParseLine(nextLine, CALLEE_FILE_NAME_PATTERN) == null) {
      // there is no callee file name line
      calleeFunctionNameLine = nextLine;
    }
    else {
      calleeFunctionNameLine = reader.nextLine();
    }
    XdebugProfilerSnapshotReader.parseLine(calleeFunctionNameLine, CALLEE_FUNCTION_NAME_PATTERN, "incorrect callee function name");
    reader.parseNextLine(CALLS_PATTERN, "incorrect callee parameters");
    try {
      final String rawNextLine = reader.rawNextLine();
      assert rawNextLine != null;
      final List<String> parameters = StringUtil.split(rawNextLine, " ");
      return parameters;
    }
    catch (Exception e) {
      throw new PhpSnapshotFormatException(e.getMessage() + " ");
    }
  }
}
