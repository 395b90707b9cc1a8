/*
 * Runs an external PHP quality tool on a file and turns its output into editor annotations.
 * collectAnnotatorInfo finds the tool's inspection in the current or named profile, checks the
 * file and the tool configuration, and packs the result into a QualityToolAnnotatorInfo.
 * doAnnotate then copies the on-the-fly text into a temporary file through the interpreter's file
 * transfer, runs the tool into a message processor, and deletes the temporary file. apply hands
 * that processor to an appender that writes annotations into the holder. Failures become error
 * notifications with settings, disable and mute actions, and static helpers translate paths
 * between local and remote interpreters. Subclasses supply the tool type, the command-line options
 * and the message processor.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.GlobalInspectionTool;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.codeInspection.ex.InspectionProfileWrapper;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The collected info is the ExternalAnnotator input that flows from collectInformation to
 * doAnnotate, and the message processor is the result that doAnnotate passes to apply. DumbAware
 * lets the annotator run while indexing is in progress.
 */
public abstract class QualityToolAnnotator<T extends QualityToolValidationInspection<T>>
  extends ExternalAnnotator<QualityToolAnnotatorInfo<T>,QualityToolMessageProcessor>
  implements DumbAware{

  private static final Logger LOG = Logger.getInstance(QualityToolAnnotator.class);
  /**
   * Notification group id used by every notification that this class posts.
   */
  public static final String GROUP_ID = "PHP External Quality Tools";
  /**
   * Counts error notifications per tool name for every annotator in the process. The overload of
   * showProcessErrorMessage that takes timeout actions stops once a count passes one: 0 posts and
   * stores 1, 1 posts and stores 2, 2 returns. So at most two such notifications appear per tool
   * name, and nothing here resets the count.
   */
  public static final Map<String, Integer> ERROR_NOTIFICATIONS_COUNT = new HashMap<>();

  /**
   * Returns null when the inspection is absent, when it is disabled during on-the-fly runs, when
   * the file is unsuitable or suppressed, or when no tool path is configured. Otherwise it returns
   * info built by createAnnotatorInfo.
   */
  public final @Nullable QualityToolAnnotatorInfo<T> collectAnnotatorInfo(@Nullable PsiFile file,
                                                                          @Nullable Editor editor,
                                                                          @NotNull Project project,
                                                                          @Nullable String profile,
                                                                          boolean isOnTheFly) {
    InspectionProjectProfileManager instance = InspectionProjectProfileManager.getInstance(project);
    // A null profile name means the project's current profile; otherwise the profile is looked up
    // by its name.
    Object o = profile == null ? instance.getCurrentProfile() : instance.getProfile(profile);
    if (file != null) {
      // A custom profile wrapper registered for this file replaces the profile, so the tool lookup
      // and the enabled check below both use the wrapped profile.
      var profileWrapperFunction = InspectionProfileWrapper.getCustomInspectionProfileWrapper(file);
      if (profileWrapperFunction != null) {
        o = profileWrapperFunction.apply((InspectionProfile)o).getInspectionProfile();
      }
    }
    String id = getQualityToolType().getInspectionId();
    InspectionToolWrapper<?, ?> inspectionTool = ((InspectionProfile)o).getInspectionTool(id, file);
    // The enabled check applies only to on-the-fly runs. Batch runs proceed whenever the profile
    // contains the tool.
    if (inspectionTool != null &&
        (!isOnTheFly || ((InspectionProfile)o).isToolEnabled(HighlightDisplayKey.find(id), file))) {
      // A local wrapper yields the tool directly. A global tool yields its shared local tool,
      // which may be null and is rejected just below. The cast to T is unchecked.
      @SuppressWarnings("unchecked")
      T tool = (T)(inspectionTool instanceof LocalInspectionToolWrapper
                   ? (LocalInspectionTool)inspectionTool.getTool()
                   : ((GlobalInspectionTool)inspectionTool.getTool()).getSharedLocalInspectionTool());
      if (tool == null) {
        return null;
      }
      if (file != null && !isFileSuitable(file, project)) {
        return null;
      }
      if (file != null && SuppressionUtil.inspectionResultSuppressed(file, tool)) {
        return null;
      }
      // getConfiguration returns null when validation fails, and an empty tool path also leaves
      // nothing to run. Either case falls through to the final null.
      QualityToolConfiguration configuration = getConfiguration(project, tool);
      if (configuration != null && !StringUtil.isEmpty(configuration.getToolPath())) {
        QualityToolAnnotatorInfo<T> info = createAnnotatorInfo(file, tool, (InspectionProfile)o, project, configuration, isOnTheFly);
        // A context element is recorded only for on-the-fly runs that have an editor and a file.
        if (isOnTheFly && editor != null && file != null) {
          int caretPos = editor.getCaretModel().getOffset();
          // The offset just before the caret is used, so the element that was just typed becomes
          // the starting point.
          PsiElement currElement = file.findElementAt(caretPos - 1);
          if (currElement != null) {
            // walk up to the enclosing group statement or the file itself
            PsiElement parent = currElement;
            // Climbs parents until it reaches a node whose type is in ANY_GROUP_STATEMENT or
            // reaches the file itself. If the chain runs out without a match, the file is used
            // instead.
            while (parent != null &&
                   !PhpElementTypes.ANY_GROUP_STATEMENT.contains(parent.getNode().getElementType())
                   && !(parent instanceof PsiFile)) {
              parent = parent.getParent();
            }
            if (parent == null) parent = file;
            info.setContextElement(parent);
          }
        }
        return info;
      }
    }
    return null;
  }

  protected @NotNull QualityToolAnnotatorInfo<T> createAnnotatorInfo(@Nullable PsiFile file,
                                                                     T tool,
                                                                     InspectionProfile inspectionProfile,
                                                                     Project project,
                                                                     QualityToolConfiguration configuration,
                                                                     boolean isOnTheFly) {
    return new QualityToolAnnotatorInfo<>(file, tool, inspectionProfile, project, configuration, isOnTheFly);
  }

  /**
   * Accepts only PHP files whose base language is PHP and that have no context, which excludes
   * injected fragments. The file's virtual path must also differ from the fixed console path
   * checked here.
   */
  protected boolean isFileSuitable(@NotNull PsiFile file, @NotNull Project inspection) {
    return file instanceof PhpFile &&
           file.getViewProvider().getBaseLanguage() == PhpLanguage.INSTANCE &&
           file.getContext() == null &&
           !"/PHP Console".equals(file.getOriginalFile().getVirtualFile().getPath());
  }

  /**
   * Short name of the batch inspection that belongs to this tool type.
   */
  public String getPairedBatchInspectionShortName() {
    return getQualityToolType().getInspection().getShortName();
  }

  /**
   * When the highlighter reports errors, nothing is collected, so the tool never runs on a file
   * that has syntax errors. The null profile argument selects the current profile.
   */
  private QualityToolAnnotatorInfo<T> collectInformation(@NotNull PsiFile file,
                                                         @Nullable Editor editor,
                                                         boolean hasErrors,
                                                         boolean isOnTheFly) {
    return hasErrors ? null : collectAnnotatorInfo(file, editor, file.getProject(), null, isOnTheFly);
  }

  /**
   * The editor variant is always treated as an on-the-fly run.
   */
  @Override
  public @Nullable QualityToolAnnotatorInfo<T> collectInformation(@NotNull PsiFile psiFile,
                                                                  @NotNull Editor editor, boolean hasErrors) {
    return collectInformation(psiFile, editor, hasErrors, true);
  }

  /**
   * The editor-less variant never passes syntax errors. It counts as on the fly only when a custom
   * profile wrapper is registered for the file.
   */
  @Override
  public @Nullable QualityToolAnnotatorInfo<T> collectInformation(@NotNull PsiFile psiFile) {
    return collectInformation(psiFile, null, false, InspectionProfileWrapper.getCustomInspectionProfileWrapper(psiFile) != null);
  }

  /**
   * In unit-test mode the local settings are created on demand. Otherwise the configuration
   * selected for the project is used. A validation exception turns into null, which
   * collectAnnotatorInfo treats as "do not run".
   */
  protected @Nullable QualityToolConfiguration getConfiguration(@NotNull Project project,
                                                                @NotNull LocalInspectionTool inspection) {
    try {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return getQualityToolType().getConfigurationManager(project).getOrCreateLocalSettings();
      }
      else {
        return getQualityToolType().getProjectConfiguration(project).findSelectedConfiguration(project);
      }
    }
    catch (QualityToolValidationException ignored) {
      return null;
    }
  }

  protected abstract @NotNull QualityToolType<?> getQualityToolType();

  /**
   * True only for in-memory LightVirtualFile instances whose name starts with either prefix; files
   * on disk never match.
   */
  public boolean isAIAssistantFile(VirtualFile file) {
    var aiAssistantSnipped = "AIAssistantSnippet";
    var aiAssistantInput = "AIAssistantInput";
    if (file instanceof LightVirtualFile &&
        (file.getName().startsWith(aiAssistantSnipped) ||
         file.getName().startsWith(aiAssistantInput))) {
      return true;
    }
    return false;
  }

  /**
   * Runs its guards in order: assistant files, test mode, inactive application, a different active
   * project, and injected fragments. Only after these does it prepare the transfer and run the
   * tool. A fatal error in the processor makes the result null.
   */
  @Override
  public final @Nullable QualityToolMessageProcessor doAnnotate(QualityToolAnnotatorInfo<T> collectedInfo) {
    if (collectedInfo.getOriginalFile() != null && isAIAssistantFile(collectedInfo.getOriginalFile())) {
      return null;
    }
    // In unit-test mode no process is started; testTool reads canned output from a fixture file
    // instead.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return testTool(collectedInfo);
    }
    // When the application is not active, the tool is skipped.
    if (!ApplicationManager.getApplication().isActive()) {
      LOG.info("Don't run quality tools for background project");
      return null;
    }
    // Runs only for the active project. If no active project can be determined, the run goes
    // ahead.
    Project activeProject = ProjectUtil.getActiveProject();
    if (activeProject != null && !activeProject.equals(collectedInfo.getProject())) {
      LOG.info("Don't run quality tools for second project");
      return null;
    }

    if (collectedInfo.getPsiFile() != null &&
        InjectedLanguageManager.getInstance(collectedInfo.getProject()).isInjectedFragment(collectedInfo.getPsiFile())) {
      return null;
    }

    QualityToolMessageProcessor messageProcessor;
    String id = collectedInfo.getInterpreterId();
    // The transfer is chosen from the interpreter's SDK data. When no interpreter id is set, it is
    // chosen from null instead.
    PhpSdkAdditionalData sdkData = StringUtil.isEmpty(id)
                                   ? null
                                   : PhpInterpretersManagerImpl.getInstance(collectedInfo.getProject()).findInterpreterDataById(id);
    PhpSdkFileTransfer transfer = PhpSdkFileTransfer.getSdkFileTransfer(sdkData);
    // Only on-the-fly runs copy the current PSI text, including unsaved edits, into a temporary
    // file. Batch runs use the original file path. Either creation failure shows a notification,
    // logs a warning and returns null without running the tool.
    if (collectedInfo.isOnTheFly()) {
      ProgressManager.checkCanceled();
      try {
        if (collectedInfo.getOriginalFile() != null) {
          createTempFile(collectedInfo, transfer);
        }
      }
      catch (ExecutionException e) {
        showProcessErrorMessage(collectedInfo, StringUtil.notNullize(e.getMessage(), PhpBundle.message(
          "quality.tool.can.not.create.temporary.file")));
        logWarning(collectedInfo, "Can not create temporary file", e);
        return null;
      }
      catch (IOException e) {
        showProcessErrorMessage(collectedInfo, e.getMessage());
        logWarning(collectedInfo, "Can not create temporary file", e);
        return null;
      }
    }
    // Checks for cancellation again, because creating the temporary file may have taken time.
    ProgressManager.checkCanceled();
    messageProcessor = createMessageProcessor(collectedInfo);
    try {
      runTool(messageProcessor, collectedInfo, transfer);
    }
    catch (ExecutionException e) {
      showProcessErrorMessage(collectedInfo, e.getMessage());
      logWarning(collectedInfo, "Can not execute quality tool", e);
    }
    finally {
      // The finally block removes the temporary file even when runTool throws. A failure to remove
      // it is only logged and does not change the result.
      if (collectedInfo.isOnTheFly()) {
        try {
          if (collectedInfo.getOriginalFile() != null) {
            removeTempFile(collectedInfo, transfer);
          }
        }
        catch (ExecutionException e) {
          logWarning(collectedInfo, "Can not remove temporary file", e);
        }
      }
    }
    // A fatal error drops the whole result, so no annotations are applied for this run.
    return messageProcessor.isFatalError() ? null : messageProcessor;
  }

  /**
   * Builds a message such as "Can not create temporary file for '/tmp/a.php' on local: reason".
   * On-the-fly runs name the temporary path; batch runs name the original path, or null when there
   * is none.
   */
  public static void logWarning(@NotNull QualityToolAnnotatorInfo<?> collectedInfo, @NotNull String prefix, @Nullable Exception e) {
    String message = prefix + " for '" +
                     (collectedInfo.isOnTheFly() ? collectedInfo.getTempFilePath() :
                      collectedInfo.getOriginalFile() != null ? collectedInfo.getOriginalFile().getPath() : null)
                     + "' on " + toPresentableLocation(collectedInfo);
    LOG.warn(message + (e == null ? "" : (": " + e.getMessage())));
  }

  /**
   * Names the copy by its path relative to the project base when the file lies under it, for
   * example base "/p" and file "/p/src/A.php" give "src/A.php". Otherwise only the name "A.php" is
   * used. The transfer gets half of the info's timeout; removal gets the other half.
   */
  private void createTempFile(@NotNull QualityToolAnnotatorInfo<?> collectedInfo,
                              @NotNull PhpSdkFileTransfer transfer) throws IOException, ExecutionException {

    Project project = collectedInfo.getProject();
    String path = null;
    String basePath = project.getBasePath();
    if (collectedInfo.getOriginalFile() == null) return;
    String pathToOriginalFile = FileUtil.toSystemIndependentName(collectedInfo.getOriginalFile().getPath());
    // The strict ancestor check means the base directory itself never counts as lying under the
    // base.
    if (StringUtil.isNotEmpty(basePath) && FileUtil.isAncestor(basePath, pathToOriginalFile, true)) {
      path = FileUtil.getRelativePath(basePath, pathToOriginalFile, '/');
    }
    if (StringUtil.isEmpty(path)) {
      path = collectedInfo.getOriginalFile().getName();
    }
    // A disposed project is reported as an ExecutionException, which doAnnotate turns into a
    // notification.
    if (project.isDisposed()) {
      throw new ExecutionException(PhpBundle.message("dialog.message.cannot.create.file.because.project.already.disposed"));
    }
    String file = transfer.createFile(project, path, getFileContent(collectedInfo.getPsiFile()), getTemporaryFilesFolder(),
                                      collectedInfo.getTimeout() / 2);
    // The stored path is what the later option building and removal steps work from.
    collectedInfo.setTempFile(file);
  }

  private static String getFileContent(@NotNull final PsiFile file) {
    // PSI text must be read under a read action because doAnnotate runs off the UI thread.
    return ReadAction.compute(() -> file.getText());
  }


  /**
   * Does nothing when no temporary file was recorded. Otherwise it asks the transfer to delete it
   * within half the info's timeout.
   */
  private static void removeTempFile(@NotNull QualityToolAnnotatorInfo<?> collectedInfo,
                                     @NotNull PhpSdkFileTransfer transfer) throws ExecutionException {
    String tempFile = collectedInfo.getTempFile();
    if (tempFile == null) return;
    transfer.delete(collectedInfo.getProject(), collectedInfo.getTimeout() / 2, false);
  }

  /**
   * The folder name is the display name followed directly by "temp_folder" with no separator, so
   * "X" becomes "Xtemp_folder".
   */
  protected @NotNull String getTemporaryFilesFolder() {
    return getQualityToolType().getDisplayName() + "temp_folder";
  }

  @SuppressWarnings("SpellCheckingInspection")
  private static String toPresentableLocation(@NotNull QualityToolAnnotatorInfo<?> collectedInfo) {
    String interpreterId = collectedInfo.getInterpreterId();
    if (StringUtil.isNotEmpty(interpreterId)) {
      Project project = collectedInfo.getProject();
      if (!project.isDisposed()) {
        PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
        if (interpreter != null) {
          return interpreter.getPhpSdkAdditionalData().toPresentablePath();
        }
      }
    }
    return "local";
  }

  /**
   * Has two modes. With runOnTempFiles, the tool gets a file path in its options and runs through
   * runToolProcess. Otherwise the file text is piped to the process's standard input on an
   * executor thread under a timeout. Both modes report internal errors only for on-the-fly runs
   * and then mark the processor fatal.
   */
  protected void runTool(@NotNull QualityToolMessageProcessor messageProcessor,
                         @NotNull final QualityToolAnnotatorInfo<T> annotatorInfo,
                         @NotNull PhpSdkFileTransfer transfer)
    throws ExecutionException {
    final T inspection = annotatorInfo.getInspection();
    Project project = annotatorInfo.getProject();
    String workingDirectory = getWorkingDir(project, inspection);
    if (runOnTempFiles()) {
      // The file argument is the temporary path on the fly and the original path in batch. It is
      // null when neither exists.
      List<String> options = getOptions(annotatorInfo.isOnTheFly() ? annotatorInfo.getTempFilePath() :
                                        annotatorInfo.getOriginalFile() != null
                                        ? annotatorInfo.getOriginalFile().getPath()
                                        : null, inspection, annotatorInfo.getProfile(), project, annotatorInfo.isOnTheFly());
      // Null options mean the subclass declined to run; the method returns without error and
      // without messages.
      if (options == null) {
        return;
      }
      checkOptions(options, workingDirectory, project);
      // The substitution makes messages that name the temporary file report the original file name
      // instead.
      if (annotatorInfo.getOriginalFile() != null && annotatorInfo.isOnTheFly()) {
        messageProcessor.addSubstitution(annotatorInfo.getTempFileName(), annotatorInfo.getOriginalFileName());
      }
      // For a remote interpreter with path mappings, the working directory is translated into its
      // remote path.
      workingDirectory = updateIfRemote(workingDirectory, project, messageProcessor.getQualityToolType());
      QualityToolProcessCreator
        .runToolProcess(annotatorInfo, getQualityToolType().getQualityToolBlackList(project), messageProcessor, workingDirectory, transfer,
                        getEnvironment(), options);
      QualityToolMessage message = messageProcessor.getInternalErrorMessage();
      // Reporting happens only on the fly and only if showMessage accepts the text. Timeouts add
      // getAdditionalTimeoutActions to the notification. Marking the processor fatal makes
      // doAnnotate return null.
      if (message != null && annotatorInfo.isOnTheFly()) {
        String messageText = message.getMessageText();
        boolean showMessage = showMessage(messageText);
        if (annotatorInfo.isOnTheFly() && showMessage) {
          showProcessErrorMessage(annotatorInfo, messageProcessor.getType().equals(QualityToolMessageProcessor.ErrorMessageType.TIMEOUT)
                                                 ? getAdditionalTimeoutActions()
                                                 : Collections.emptyList(), messageText);
          logWarning(annotatorInfo, messageText, null);
        }
        if (showMessage) {
          messageProcessor.setFatalError();
        }
      }
      // The standard-input mode below is reached only when runOnTempFiles is false.
      return;
    }
    VirtualFile originalFile = annotatorInfo.getOriginalFile();
    if (originalFile == null) {
      return;
    }
    QualityToolBlackList blackList = getQualityToolType().getQualityToolBlackList(project);
    // Blacklisted files are skipped silently, so the tool never receives their text.
    if (blackList.containsFile(originalFile)) {
      return;
    }
    // Because runOnTempFiles is false in this branch, the original file path is always passed
    // here.
    List<String> options = getOptions(runOnTempFiles() ? annotatorInfo.getTempFilePath() : annotatorInfo.getOriginalFile() != null
                                                                                           ? annotatorInfo.getOriginalFile().getPath()
                                                                                           : null, inspection, annotatorInfo.getProfile(),
                                      project, annotatorInfo.isOnTheFly());
    if (options == null) return;

    // The timeout is the info's timeout on the fly and 900000 ms, which is fifteen minutes, in
    // batch.
    int timeout = annotatorInfo.isOnTheFly() ? annotatorInfo.getTimeout() : 900000;
    String path = annotatorInfo.getToolPath();
    String interpreterId = annotatorInfo.getInterpreterId();
    // Holds the handler created inside the worker, so the timeout branch can still destroy the
    // process when future.get never returns it.
    AtomicReference<ProcessHandler> startedHandler = new AtomicReference<>();
    Future<ProcessHandler> future = null;
    try {
      // The worker writes the PSI text, encoded with the file's charset, to standard input. It
      // closes the stream so the tool sees end of input, then starts notifications and waits up to
      // the same timeout used by future.get.
      future = QualityToolProcessCreator.QUALITY_TOOL_EXECUTOR.submit(() -> {
        final ProcessHandler handler1 = QualityToolProcessCreator.createProcessHandler(project, path, interpreterId, messageProcessor,
                                                                                       getWorkingDir(project, inspection), transfer,
                                                                                       getEnvironment(),
                                                                                       ArrayUtilRt.toStringArray(options));
        startedHandler.set(handler1);
        OutputStream processInput = handler1.getProcessInput();
        assert processInput != null;
        String text = ReadAction.compute(() -> annotatorInfo.getPsiFile().getText());
        processInput
          .write(text.getBytes(annotatorInfo.getPsiFile().getVirtualFile().getCharset()));
        processInput.flush();
        processInput.close();
        handler1.startNotify();
        handler1.waitFor(annotatorInfo.isOnTheFly() ? annotatorInfo.getTimeout() : 900000L);
        return handler1;
      });
      ProcessHandler handler = future.get(timeout, TimeUnit.MILLISECONDS);
      if (!handler.isProcessTerminated()) {
        handler.destroyProcess();
        messageProcessor.addInternalMessage(1,
                                            QualityToolProcessCreator.getHangupMessage(path, timeout, ArrayUtilRt.toStringArray(options)),
                                            QualityToolMessageProcessor.ErrorMessageType.TIMEOUT);
      }
    }
    catch (TimeoutException e) {
      // On timeout the future is cancelled with interruption and any process already started is
      // destroyed. The error is rethrown with a message naming the tool path and the timeout when
      // the original has no text.
      future.cancel(true);
      ProcessHandler started = startedHandler.get();
      if (started != null && !started.isProcessTerminated()) {
        started.destroyProcess();
      }
      throw new ExecutionException(StringUtil
                                     .isEmpty(e.getMessage()) ? PhpBundle.message("no.response.from.0.after.1.ms", path, timeout) : e.getMessage());
    }
    catch (InterruptedException | java.util.concurrent.ExecutionException e) {
      // Interruption and failures inside the worker are both rethrown as the platform's
      // ExecutionException, which doAnnotate shows and logs.
      throw new ExecutionException(e);
    }
    // Unlike the temp-file mode, this mode reports any internal error found on the fly without
    // consulting showMessage.
    if (messageProcessor.getInternalErrorMessage() == null || !annotatorInfo.isOnTheFly()) {
      return;
    }
    String message = messageProcessor.getInternalErrorMessage().getMessageText();
    showProcessErrorMessage(annotatorInfo, messageProcessor.getType().equals(QualityToolMessageProcessor.ErrorMessageType.TIMEOUT)
                                           ? getAdditionalTimeoutActions()
                                           : Collections.emptyList(), message);
    logWarning(annotatorInfo, message, null);
    messageProcessor.setFatalError();
  }

  /**
   * Defaults to passing a file path; a subclass returns false to pipe the text through standard
   * input instead.
   */
  protected boolean runOnTempFiles() {
    return true;
  }


  /**
   * Hook that lets a subclass suppress particular internal error texts in the temp-file mode; by
   * default every text is shown.
   */
  protected boolean showMessage(@NotNull String message) {
    return true;
  }

  /**
   * Each launched process gets XDEBUG_MODE=off. The map is immutable, so an override must return a
   * new map.
   */
  protected Map<String, String> getEnvironment() {
    return Map.of("XDEBUG_MODE", "off");
  }

  /**
   * Hook for validating options in the temp-file mode; it runs before the process starts and does
   * nothing by default.
   */
  protected void checkOptions(@NotNull List<String> options, @NotNull String workingDir, @NotNull Project project) {
  }

  /**
   * Builds the tool's command-line arguments for the given file path; returning null cancels the
   * run.
   */
  protected abstract @Nullable List<String> getOptions(@Nullable String filePath,
                                                       @NotNull T inspection,
                                                       @Nullable InspectionProfile profile,
                                                       @NotNull Project project);

  /**
   * The default ignores isOnTheFly and delegates to the four-argument form; subclasses override it
   * to vary options by mode.
   */
  protected @Nullable List<String> getOptions(@Nullable String filePath,
                                              @NotNull T inspection,
                                              @Nullable InspectionProfile profile,
                                              @NotNull Project project,
                                              boolean isOnTheFly) {
    return getOptions(filePath, inspection, profile, project);
  }

  /**
   * Working directory for the process; defaults to the project base path.
   */
  protected String getWorkingDir(@NotNull Project project, @NotNull T inspection) {
    return project.getBasePath();
  }


  /**
   * Called once per run, so each run collects messages into a fresh processor.
   */
  protected abstract QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo<T> info);

  /**
   * Reads a fixture that has the same path as the original file with the extension replaced by
   * ".txt", so "/d/a.php" becomes "/d/a.txt". Each line is fed with its newline restored, followed
   * by done(). A missing fixture gives null, and any exception is logged and also gives null.
   */
  private @Nullable QualityToolMessageProcessor testTool(@NotNull QualityToolAnnotatorInfo<T> annotatorInfo) {
    QualityToolMessageProcessor messageProcessor = createMessageProcessor(annotatorInfo);
    try {
      if (annotatorInfo.getOriginalFile() == null) {
        return null;
      }
      File testFile = new File(FileUtilRt.getNameWithoutExtension(annotatorInfo.getOriginalFile().getPath()) + ".txt");
      if (!testFile.exists()) {
        return null;
      }
      try (BufferedReader input = new BufferedReader(
        new InputStreamReader(new FileInputStream(testFile), StandardCharsets.UTF_8))) {
        input.lines().map(line -> line + "\n").forEach(messageProcessor::parseLine);
        messageProcessor.done();
      }
      return !messageProcessor.isFatalError() ? messageProcessor : null;
    }
    catch (Exception e) {
      LOG.warn("Can not run quality tool: " + e.getMessage());
    }
    return null;
  }


  /**
   * For batch runs or a disposed project, the text is only logged. Otherwise it appends either an
   * "or disable inspection" phrase, when the text ends in a link, or a line break. It then posts
   * through the static overload with an open-settings action, so this path is limited by the mute
   * status and not by ERROR_NOTIFICATIONS_COUNT.
   */
  public void showProcessErrorMessage(@NotNull QualityToolAnnotatorInfo<?> collectedInfo,
                                      @NotNull @NlsSafe String messageText) {
    if (!collectedInfo.isOnTheFly() || collectedInfo.getProject().isDisposed()) {
      LOG.warn(messageText);
      return;
    }
    QualityToolValidationInspection<?> inspection = collectedInfo.getInspection();
    messageText = MessageFormat.format("{0}{1}", messageText,
                                       StringUtil.endsWith(messageText, "</a>") ? " " + PhpBundle.message("or.disable.inspection") + " " : "<br>");
    QualityToolType<?> type = getQualityToolType();
    AnAction openSettingsAction = new AnAction(PhpBundle.message("open.tool.settings", type.getDisplayName())) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project != null && !project.isDisposed()) {
          editQualityToolConfig(project, type);
        }
      }
    };
    showProcessErrorMessage(inspection, messageText, Collections.singletonList(openSettingsAction));
  }

  /**
   * Limited by ERROR_NOTIFICATIONS_COUNT instead of the mute status, and it adds no mute action.
   * Its actions are the given timeout actions, an open-settings action and an expiring action that
   * turns the inspection off.
   */
  public void showProcessErrorMessage(@NotNull QualityToolAnnotatorInfo<?> collectedInfo,
                                      @NotNull List<AnAction> timeoutActions,
                                      @NlsSafe @NotNull String messageText) {
    QualityToolValidationInspection<?> inspection = collectedInfo.getInspection();
    if (ERROR_NOTIFICATIONS_COUNT.getOrDefault(inspection.getToolName(), 0) > 1) {
      return;
    }
    ERROR_NOTIFICATIONS_COUNT.put(inspection.getToolName(), ERROR_NOTIFICATIONS_COUNT.getOrDefault(inspection.getToolName(), 0) + 1);
    HtmlBuilder builder = new HtmlBuilder();
    builder.append(messageText);
    builder.append(HtmlChunk.br());
    List<AnAction> actions = ContainerUtil.concat(timeoutActions, List.of(new AnAction(
        PhpBundle.message("open.tool.settings", inspection.getToolName())) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          Project project = e.getProject();
          QualityToolType<?> type = getQualityToolType();
          if (project != null && !project.isDisposed()) {
            editQualityToolConfig(project, type);
          }
        }
      },
      NotificationAction.createSimpleExpiring(PhpBundle.message("turn.off.inspection.tool", inspection.getToolName()), () -> {
        Project project = collectedInfo.getProject();
        // Turning off disables the tool's inspection in the project's current profile, so it will
        // not run again until re-enabled there.
        InspectionProfileManager.getInstance(project).getCurrentProfile().setToolEnabled(getQualityToolType().getInspectionShortName(project), false);
      })));
    new Notification(GROUP_ID, inspection.getToolName(), messageText, NotificationType.ERROR)
      .addActions(actions).notify(null);

  }

  /**
   * Opens the settings list for the given tool type; the anonymous subclass binds the list to that
   * exact type.
   */
  private static <C extends QualityToolConfiguration> void editQualityToolConfig(Project project,
                                                                                QualityToolType<C> type) {
    PhpUiUtil.editConfigurable(project, new QualityToolConfigurableList<C>(project, type, null) {
      @Override
      protected QualityToolType<C> getQualityToolType() {
        return type;
      }
    });
  }

  /**
   * Offers a single action that adds the original file to the blacklist, so later stdin runs skip
   * it. An information notification follows only when addFile returns true. Without an original
   * file, nothing is posted.
   */
  public void showProcessErrorMessage(@NotNull QualityToolAnnotatorInfo<?> collectedInfo,
                                      @NotNull QualityToolBlackList blackList,
                                      @NlsSafe @NotNull String messageText) {
    QualityToolValidationInspection<?> inspection = collectedInfo.getInspection();
    HtmlBuilder builder = new HtmlBuilder();
    builder.append(messageText);
    builder.append(HtmlChunk.br());
    if (collectedInfo.getOriginalFile() == null) return;
    showProcessErrorMessage(inspection, builder.toString(),
                            ContainerUtil.concat(ContainerUtil.emptyList(), Collections.singletonList(new AnAction(PhpBundle
                                                                                                       .message("exclude.0.from.1.analysis.a",
                                                                                                                collectedInfo
                                                                                                                  .getOriginalFile()
                                                                                                                  .getName(),
                                                                                                                inspection.getToolName())) {

                              @Override
                              public void actionPerformed(@NotNull AnActionEvent e) {
                                VirtualFile originalFile = collectedInfo.getOriginalFile();
                                if (blackList.addFile(originalFile)) {
                                  Notifications.Bus.notify(new Notification(GROUP_ID, inspection.getToolName(),
                                                                            PhpBundle.message("quality.tools.0.added.to.ignored.files.list",
                                                                                              originalFile.getName()),
                                                                            NotificationType.INFORMATION));
                                }
                              }
                            })));
  }

  /**
   * Extra actions attached to notifications about timeouts; none by default.
   */
  protected List<AnAction> getAdditionalTimeoutActions() {
    return Collections.emptyList();
  }

  /**
   * Posts nothing while the notifier is muted. The actions are copied into a mutable list before
   * the mute action is appended, which sets the MUTED status. A null project makes the
   * notification application-wide.
   */
  public static void showProcessErrorMessage(@NotNull QualityToolValidationInspection<?> inspection,
                                             @NlsContexts.NotificationContent @NotNull String messageText,
                                             @NotNull List<AnAction> actions) {
    if (QualityToolsNotifier.getInstance().getStatus().equals(QualityToolsNotifier.Status.MUTED)) return;
    actions = new ArrayList<>(actions);
    actions.add(NotificationAction.createSimpleExpiring(PhpBundle.message("mute.until.restart"),
                                                        () -> QualityToolsNotifier.getInstance().setStatus(
                                                          QualityToolsNotifier.Status.MUTED)));
    new Notification(GROUP_ID, inspection.getToolName(), messageText, NotificationType.ERROR)
      .addActions(actions).notify(null);
  }


  /**
   * Adapter that turns the appender's calls into annotations on the platform's AnnotationHolder.
   */
  protected static class OnTheFlyAnnotationTarget implements QualityToolAnnotationAppender.AnnotationTarget {

    private final AnnotationHolder myHolder;
    private final Project myProject;

    public OnTheFlyAnnotationTarget(Project project, AnnotationHolder holder) {
      myHolder = holder;
      myProject = project;
    }

    @Override
    public void createAnnotation(HighlightDisplayLevel severity,
                                 TextRange range,
                                 @InspectionMessage String messageText,
                                 IntentionAction... actions) {
      // needsUpdateOnTyping(false) keeps the annotation in place while the user types, until the
      // next tool run replaces it.
      AnnotationBuilder builder = myHolder.newAnnotation(severity.getSeverity(), messageText)
        .needsUpdateOnTyping(false)
        .range(range);

      // Forces the text attributes that the project's severity registrar gives this severity; when
      // it has none, the default styling stays.
      TextAttributes key = SeverityRegistrar.getSeverityRegistrar(myProject).getTextAttributesBySeverity(severity.getSeverity());
      if (key != null) {
        builder = builder.enforcedTextAttributes(key);
      }
      for (IntentionAction fix : actions) {
        builder = builder.withFix(fix);
      }
      // An empty range is shown after the end of the line, so a zero-width problem stays visible.
      if (range.isEmpty()) {
        builder = builder.afterEndOfLine();
      }
      builder.create();
    }

    @Override
    public void creteInternalErrorAnnotation(@NotNull PsiFile file,
                                             @NotNull TextRange textRange,
                                             @NotNull @InspectionMessage String messageText,
                                             IntentionAction... quickFix) {
      AnnotationBuilder builder = myHolder.newAnnotation(HighlightSeverity.WARNING, messageText)
        .fileLevel()
        .range(textRange)
        .needsUpdateOnTyping(false);
      Arrays.stream(quickFix).forEach(q -> builder.withFix(q));
      builder.create();
    }
  }

  /**
   * Returns null when no configuration is selected or validation fails. A remote interpreter
   * yields a mapper built from its path mappings; a local or unknown interpreter gets the default
   * mapper.
   */
  private static PhpPathMapper getPathMapper(Project project, QualityToolType<?> type) {
    try {
      QualityToolConfiguration configuration = type.getProjectConfiguration(project).findSelectedConfiguration(project, false);
      if (configuration == null) {
        return null;
      }
      String interpreterId = configuration.getInterpreterId();
      PhpInterpreter id = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      PhpRemoteInterpreterManager instance = PhpRemoteInterpreterManager.getInstance();
      return instance != null && id != null && id.isRemote() ?
             PhpPathMapper.create(instance.createPathMappings(project, id.getPhpSdkAdditionalData()).getPathMappings())
                                                             : PhpPathMapper.createDefaultMapper();
    }
    catch (QualityToolValidationException ignored) {
      return null;
    }
  }

  /**
   * Falls back to the given path when there is no mapper or the mapper has no local path for it.
   */
  public static @NotNull String updateToLocalIfRemote(@NotNull String path, Project project, QualityToolType<?> type) {
    PhpPathMapper pathMapper = getPathMapper(project, type);
    String localPath = pathMapper != null ? pathMapper.getLocalPath(path) : path;
    return localPath == null ? path : localPath;
  }

  /**
   * Same as updateIfRemote, except it falls back to the given path instead of returning null.
   */
  public static @NotNull String updateIfRemoteMappingExists(@NotNull String path, Project project, QualityToolType<?> type) {
    String remotePath = updateIfRemote(path, project, type);
    return remotePath == null ? path : remotePath;
  }

  /**
   * Returns null only when a mapper exists but finds no remote path; without a mapper, the path is
   * returned unchanged.
   */
  public static @Nullable String updateIfRemote(@NotNull String path, Project project, QualityToolType<?> type) {
    PhpPathMapper pathMapper = getPathMapper(project, type);
    return pathMapper != null ? pathMapper.getRemoteFilePath(path) : path;
  }

  @Override
  public void apply(@NotNull PsiFile psiFile, QualityToolMessageProcessor annotationResult, @NotNull AnnotationHolder holder) {
    // A new appender and target are built for each call, tied to this file and holder.
    new OnTheFlyAnnotationAppender(psiFile, new OnTheFlyAnnotationTarget(psiFile.getProject(), holder)).apply(annotationResult);
  }

  private static class OnTheFlyAnnotationAppender extends QualityToolAnnotationAppender {

    OnTheFlyAnnotationAppender(PsiFile file, AnnotationTarget holder) {
      super(file, holder);
    }
  }

  /**
   * Single use: once an error element is found, myIsValid stays false. A reused instance therefore
   * keeps reporting invalid.
   */
  public static class ContextValidator extends PsiRecursiveElementVisitor {

    private boolean myIsValid = true;

    public boolean isValid(PsiElement rootElement) {
      // A null root counts as valid, so a missing context never blocks the run.
      if (rootElement == null) {
        return true;
      }
      // PSI traversal needs a read action because the caller may be on a background thread.
      ApplicationManager.getApplication().runReadAction(() -> visitElement(rootElement));
      return myIsValid;
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      // Once an error has been found, the rest of the tree is not visited.
      if (!myIsValid) return;

      if (element instanceof PsiErrorElement) {
        myIsValid = false;
        return;
      }

      super.visitElement(element);
    }
  }
}
