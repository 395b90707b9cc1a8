/*
 * Static helpers for the PHP profiler UI. Some render numbers and percentages into table cells.
 * Others open a profiler model as a pinned in-memory editor tab, and others map profiled file
 * paths to local files and PSI callables. The rest turn a profiled function name into a callable
 * object or write Zend profiler data to disk. Opening a snapshot takes a fixed order: a light
 * virtual file is created, the model is attached to it, and a one-shot editor listener is
 * subscribed before navigation runs on the UI thread. Path resolution also runs as a chain, going
 * from view facade to path mapper to file locator, then to the PSI file, the element at the line,
 * and its enclosing callable.
 */
package com.jetbrains.php.profiler;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ModalityUiUtil;
import com.intellij.util.containers.Interner;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.FunctionCallable;
import com.jetbrains.php.profiler.model.impl.MethodCallable;
import com.jetbrains.php.profiler.model.impl.ProfilerSourcePositionData;
import com.jetbrains.php.profiler.ui.ProfilerTimeMeasurementUnit;
import com.jetbrains.php.profiler.ui.ProfilerViewFacade;
import com.jetbrains.php.profiler.ui.xmodel.XProfilerViewFacade;
import com.jetbrains.php.profiler.xdebug.model2.XModel;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfilerUtil {
  /**
   * Looked up once by the id "PHP Profiler" when the class is loaded.
   */
  @NotNull
  public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroupManager.getInstance().getNotificationGroup("PHP Profiler");
  @NotNull
  public static final String XDEBUG_MAIN = "{main}";
  @NotNull
  public static final String ZEND_DEBUGGER_MAIN = "(main)";

  private ProfilerUtil() {
  }

  /**
   * Picks a divisor from the unit and delegates. SECOND divides by 1,000,000 and MILLISECOND by
   * 1,000; any other unit, null included, leaves data unscaled. For example, data 2,500,000 in
   * SECOND is shown as "2", because the division is integer and truncates.
   */
  public static void renderRelation(long data, long total, ProfilerTimeMeasurementUnit timeMeasurementUnit, @NotNull SimpleColoredComponent coloredComponent) {
    final int divideBy;
    if (timeMeasurementUnit == ProfilerTimeMeasurementUnit.SECOND) {
      divideBy = 1000 * 1000;
    }
    else if (timeMeasurementUnit == ProfilerTimeMeasurementUnit.MILLISECOND) {
      divideBy = 1000;
    }
    else {
      divideBy = 1;
    }
    renderRelation(data, total, divideBy, coloredComponent);
  }

  /**
   * Shows data unscaled, with its share of total.
   */
  public static void renderRelation(long data, long total, @NotNull SimpleColoredComponent coloredComponent) {
    renderRelation(data, total, 1, coloredComponent);
  }

  /**
   * Memory is shown as a grouped number only, with no percentage.
   */
  public static void renderMemoryData(long data, @NotNull SimpleColoredComponent coloredComponent) {
    coloredComponent.append(formatNumber(data), SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  @NlsSafe
  private static @NotNull String formatNumber(long data) {
    // Uses the default locale, so 1234567 reads "1,234,567" in an English locale.
    return NumberFormat.getNumberInstance().format(data);
  }

  /**
   * Only the shown number is scaled; the percentage uses the raw data and total, so divideBy never
   * changes the ratio. For example, data 1,500,000, total 3,000,000 and divideBy 1000 give "1,500"
   * and then "  50.0%" in bold.
   */
  public static void renderRelation(long data, long total, int divideBy, @NotNull SimpleColoredComponent coloredComponent) {
    coloredComponent.append(formatNumber(data / divideBy), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    // When both values are zero the ratio is treated as 100% instead of 0/0, which would be NaN.
    double r = data == 0 && total == 0 ? 1.0 : data / (double)total;
    // Shares of half or more are bold in the synthetic colour; smaller shares are gray.
    coloredComponent.append("  " + format(r), r >= 0.5
                                              ? new SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, SimpleTextAttributes.SYNTHETIC_ATTRIBUTES.getFgColor())
                                              : SimpleTextAttributes.GRAY_ATTRIBUTES);
  }

  @NlsSafe
  public static String format(double r) {
    // The percent format multiplies by 100. Raising the minimum fraction digits to 1 also lifts
    // the maximum to 1, so 0.12345 becomes "12.3%" and 0.5 becomes "50.0%".
    final NumberFormat instance = NumberFormat.getPercentInstance();
    instance.setMinimumFractionDigits(1);
    return instance.format(r);
  }

  public static void openProfilerSnapshot(@NotNull final Project project,
                                          @NotNull final String fileName,
                                          @NotNull final ProfilerModel model) {
    // The file has empty text; the model travels with the virtual file through store instead.
    final VirtualFile virtualFile = new LightVirtualFile(fileName, ProfilerSnapshotFileType.INSTANCE, "");
    ProfilerModelWrapper.store(virtualFile, new ProfilerModelWrapper(model));

    final Navigatable navigatable = PsiNavigationSupport.getInstance().createNavigatable(project, virtualFile, -1);

    // The finally block disconnects after the first file-opened event, whichever file it is. The
    // listener therefore acts at most once.
    final MessageBusConnection connection = project.getMessageBus().connect();
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
      @Override
      public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        //Pin only the snapshot opened here; the listener sees every opened file
        try {
          if (Comparing.equal(file, virtualFile)) {
            final FileEditorManagerEx fileEditorManager = FileEditorManagerEx.getInstanceEx(project);
            // At this point the current window is the one the snapshot was just opened in, so
            // pinning targets that tab.
            final EditorWindow currentWindow = fileEditorManager.getCurrentWindow();
            currentWindow.setFilePinned(virtualFile, true);
          }
        }
        finally {
          connection.disconnect();
        }
      }
    });

    // Navigation comes after the subscription, so the open event it triggers cannot be missed. It
    // runs immediately when already on the UI thread in a suitable modality, and otherwise it is
    // queued.
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState(), () -> {
      navigatable.navigate(true);
      ProjectUtil.focusProjectWindow(project, true);
    });
  }

  public static void openProfilerXDebugSnapshot(final Project project,
                                          @NotNull final String fileName,
                                          @NotNull final XModel model) {
    final VirtualFile virtualFile = new LightVirtualFile(fileName, ProfilerSnapshotFileType.INSTANCE, "");
    // Same flow as openProfilerSnapshot, but the XModel attaches itself to the file directly,
    // without a wrapper.
    XModel.store(virtualFile, model);

    final Navigatable navigatable = PsiNavigationSupport.getInstance().createNavigatable(project, virtualFile, -1);

    final MessageBusConnection connection = project.getMessageBus().connect();
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
      @Override
      public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        //Pin only the snapshot opened here; the listener sees every opened file
        try {
          if (Comparing.equal(file, virtualFile)) {
            final FileEditorManagerEx fileEditorManager = FileEditorManagerEx.getInstanceEx(project);
            final EditorWindow currentWindow = fileEditorManager.getCurrentWindow();
            currentWindow.setFilePinned(virtualFile, true);
          }
        }
        finally {
          connection.disconnect();
        }
      }
    });

    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState(), () -> {
      navigatable.navigate(true);
      ProjectUtil.focusProjectWindow(project, true);
    });
  }

  /**
   * A known server supplies its own path mappings; without one, the project-level mapper is used.
   */
  public static PhpPathMapper createPathMapper(@NotNull Project project, @Nullable PhpServer server) {
    return server != null ? PhpPathMapper.create(server) : PhpPathMapper.create(project);
  }

  public static PhpPathMapper createPathMapper(@NotNull ProfilerViewFacade viewFacade) {
    final Project project = viewFacade.getProject();
    final PhpServer server = viewFacade.getServer();
    return server != null ? PhpPathMapper.create(server) : PhpPathMapper.create(project);
  }

  /**
   * Private variant for the X view facade; only createFileLocator(XProfilerViewFacade) reaches it.
   */
  private static PhpPathMapper createPathMapper(@NotNull XProfilerViewFacade viewFacade) {
    final Project project = viewFacade.getProject();
    final PhpServer server = viewFacade.getServer();
    return server != null ? PhpPathMapper.create(server) : PhpPathMapper.create(project);
  }

  @Nullable
  public static String getFilePath(@Nullable ProfilerModel.Callable callable) {
    // Only source callables carry a position; any other callable, or null, yields null.
    if (callable instanceof ProfilerModel.SourceCallable) {
      ProfilerSourcePositionData sourcePosition = ((ProfilerModel.SourceCallable)callable).getSourcePosition();
      return sourcePosition.getFilePath();
    }
    return null;
  }

  @Nullable
  public static PsiFile findPsiFile(@NotNull Project project, @Nullable VirtualFile virtualFile) {
    if (virtualFile != null) {
      return PsiManager.getInstance(project).findFile(virtualFile);
    }
    return null;
  }

  @Nullable
  public static PsiElement findElementAtLine(@NotNull PsiFile virtualFile, int lineNumber) {
    // Column 0 gives the offset at the start of the requested line in the file's text, so the
    // element found is the first one on that line.
    final int offset = StringUtil.lineColToOffset(virtualFile.getText(), lineNumber, 0);
    return virtualFile.findElementAt(offset);
  }

  public static <T extends PsiElement> T findCallableAtSourcePosition(@NotNull Project project,
                                                                      @NotNull Class<T> callableClass,
                                                                      @NotNull ProfilerFileLocator fileLocator,
                                                                      ProfilerSourcePositionData sourcePosition) {
    // The locator may not find a local file; findPsiFile turns a null file into a null result,
    // which ends the lookup.
    final VirtualFile virtualFile = fileLocator.getLocalFile(sourcePosition.getFilePath());
    final PsiFile psiFile = findPsiFile(project, virtualFile);
    if (psiFile != null) {
      final PsiElement elementAtLine = findElementAtLine(psiFile, sourcePosition.getLineNumber());
      if (elementAtLine != null) {
        // Passing false lets the element itself match, and otherwise the lookup climbs to the
        // nearest enclosing element of callableClass.
        return PhpPsiUtil.getParentOfClass(elementAtLine, false, callableClass);
      }
    }
    return null;
  }

  /**
   * Adapts the path mapper to the locator interface so that model code needs only getLocalFile.
   */
  public static ProfilerFileLocator createFileLocator(@NotNull final PhpPathMapper pathMapper) {
    return new ProfilerFileLocator() {
      @Override
      public VirtualFile getLocalFile(@NotNull String filePath) {
        return pathMapper.getLocalFile(filePath);
      }
    };
  }

  public static ProfilerFileLocator createFileLocator(ProfilerViewFacade viewFacade) {
    return createFileLocator(createPathMapper(viewFacade));
  }

  public static ProfilerFileLocator createFileLocator(XProfilerViewFacade viewFacade) {
    return createFileLocator(createPathMapper(viewFacade));
  }

  /**
   * The name is split on backslashes; the last segment is the name and the earlier ones are
   * namespaces. For example, "App\Service\Foo::bar" gives namespaces [App, Service], class Foo and
   * method bar. "strlen" becomes a function with no namespaces.
   */
  public static @NotNull CallableImpl createCallable(@NotNull String functionFqn, @Nullable Interner<String> interner, @Nullable ProfilerSourcePositionData sourcePositionData) {
    List<String> segments = StringUtil.split(functionFqn, "\\");
    int lastSegmentIndex = segments.size() - 1;
    String name = segments.get(lastSegmentIndex);
    String[] namespaces;
    if (interner != null) {
      // Interning lets the many callables parsed from one snapshot share equal namespace strings.
      namespaces = segments.subList(0, lastSegmentIndex).stream().map(it -> interner.intern(it)).toArray(String[]::new);
    }
    else {
      namespaces = ArrayUtilRt.toStringArray(segments.subList(0, lastSegmentIndex));
    }

    // "::" is tested before "->", so a name containing both is split at "::".
    final int indexOfCouble = name.indexOf("::");
    if (indexOfCouble > -1) {
      String className = name.substring(0, indexOfCouble);
      String methodName = name.substring(indexOfCouble + 2);
      return createMethodCallable(interner, sourcePositionData, namespaces, className, methodName);
    }
    // The instance form "Foo->bar" is split the same way as the static form and also yields a
    // method callable.
    final int indexOfArrow = name.indexOf("->");
    if (indexOfArrow > -1) {
      String className = name.substring(0, indexOfArrow);
      String methodName = name.substring(indexOfArrow + 2);
      return createMethodCallable(interner, sourcePositionData, namespaces, className, methodName);
    }
    if (interner != null) {
      return new FunctionCallable(interner.intern(name), namespaces, sourcePositionData);
    }
    return new FunctionCallable(name, namespaces, sourcePositionData);
  }

  private static @NotNull CallableImpl createMethodCallable(@Nullable Interner<String> interner,
                                                            @Nullable ProfilerSourcePositionData sourcePositionData,
                                                            String[] namespaces,
                                                            String className,
                                                            String methodName) {
    // With an interner, both the class and method names are interned; without one, the strings are
    // kept as given.
    if (interner != null) {
      return new MethodCallable(interner.intern(methodName), interner.intern(className), namespaces, sourcePositionData);
    }
    else {
      return new MethodCallable(methodName, className, namespaces, sourcePositionData);
    }
  }

  public static void serialize(ZendDebuggerConnection.ProfilerData profilerData, final String filePath) throws IOException {
    // Any existing file at filePath is overwritten. The try-with-resources closes the stream even
    // if serialize throws.
    try (DataOutputStream os = new DataOutputStream(new FileOutputStream(filePath))) {
      profilerData.serialize(os);
    }
  }

  /**
   * Opens a snapshot's view again: its editor is closed, which takes the model off the file, the model is put back and
   * the file opened.
   */
  public static void reopenSnapshot(@NotNull Project project, @NotNull VirtualFile file, @NotNull Runnable putModelBack) {
    // The order matters: closing the editor removes the model, so it must be put back after
    // closeFile and before openFile. Otherwise the reopened view would find no model.
    FileEditorManager manager = FileEditorManager.getInstance(project);
    manager.closeFile(file);
    putModelBack.run();
    manager.openFile(file, true);
  }
}
