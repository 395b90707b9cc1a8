/*
 * Formats PHP files with the external tool picked in the project settings (PHP_CBF, Laravel Pint
 * or PHP CS Fixer) as an asynchronous formatting service. canFormat accepts PHP files.
 * createFormattingTask picks the tool and its exclusion list, saves the document, and starts the
 * tool's process. FormatterProcessAdapter then reads the rewritten file from disk and hands the
 * text to the formatting request. Timeout actions let the user exclude the file or turn the
 * external formatter off. In unit-test mode no task is created.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.service.AsyncDocumentFormattingService;
import com.intellij.formatting.service.AsyncFormattingRequest;
import com.intellij.formatting.service.CoreFormattingService;
import com.intellij.formatting.service.FormattingService;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintQualityToolType;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintReformatFile;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerQualityToolType;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerReformatFile;
import com.jetbrains.php.tools.quality.phpcs.PhpCSBeautifierReformatFile;
import com.jetbrains.php.tools.quality.phpcs.PhpCSQualityToolType;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QualityToolExternalFormatter extends AsyncDocumentFormattingService {

  @Override
  public boolean canFormat(@NotNull PsiFile file) {
    // In unit-test mode any PhpFile is accepted without checking settings or the context
    // validator.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return file instanceof PhpFile;
    }
    return file instanceof PhpFile && isEnabled(file.getProject()) && new QualityToolAnnotator.ContextValidator().isValid(file);
  }

  public static boolean isEnabled(@NotNull Project project) {
    return QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter() !=
           QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO;
  }

  /**
   * Returns null when no case matches, such as for NO, so callers must check the result.
   */
  public static Pair<QualityToolReformatFile, QualityToolBlackList> getQualityToolReformatFileToBlackList(Project project) {
    QualityToolsExternalFormatterConfiguration.ExternalFormatter formatter =
      QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter();
    switch (formatter) {
      case PHP_CBF:
        return Pair.create(new PhpCSBeautifierReformatFile(),
                           PhpCSQualityToolType.INSTANCE.getQualityToolBlackList(project));
      case LARAVEL_PINT:
        return Pair.create(new LaravelPintReformatFile(),
                           LaravelPintQualityToolType.INSTANCE.getQualityToolBlackList(project));
      case PHP_CS_FIXER:
        return Pair.create(new PhpCSFixerReformatFile(),
                           PhpCSFixerQualityToolType.INSTANCE.getQualityToolBlackList(project));
    }
    return null;
  }

  @Override
  protected @Nullable FormattingTask createFormattingTask(@NotNull AsyncFormattingRequest formattingRequest) {
    if (ApplicationManager.getApplication().isUnitTestMode()) return null;
    FormattingContext context = formattingRequest.getContext();
    PsiFile file = context.getContainingFile();
    Project project = context.getProject();
    Pair<QualityToolReformatFile, QualityToolBlackList> pair = getQualityToolReformatFileToBlackList(project);
    if (pair == null) {
      return null;
    }
    QualityToolReformatFile qualityToolReformatFile = pair.first;
    QualityToolBlackList blackList = pair.second;
    VirtualFile virtualFile = context.getVirtualFile();
    // A null task means this service does not format the file: it has no virtual file, it is
    // excluded for the selected tool, or the tool is unavailable.
    if (virtualFile == null || blackList.containsFile(virtualFile)) {
      return null;
    }
    if (!qualityToolReformatFile.isAvailable(project)) {
      return null;
    }
    return new FormattingTask() {
      // volatile because cancel reads the handler that run assigns, and the two may run on
      // different threads.
      private volatile ProcessHandler myHandler;

      @Override
      public void run() {
        // The result is read back from the file on disk when the process ends, so unsaved editor
        // text is written first; otherwise the tool would work on stale content.
        WriteAction.runAndWait(() -> {
          FileDocumentManager documentManager = FileDocumentManager.getInstance();
          Document document = documentManager.getDocument(virtualFile);
          if (document != null) {
            documentManager.saveDocument(document);
          }
        });
        ProcessHandler processHandler = qualityToolReformatFile.getProcessHandler(project, file);
        myHandler = processHandler;
        if (processHandler == null) {
          // A missing process handler is reported to the user and the task ends without producing
          // text.
          qualityToolReformatFile.notifyAboutProcessCreationProblem(project);
          return;
        }
        processHandler.addProcessListener(new FormatterProcessAdapter(virtualFile, processHandler, formattingRequest, qualityToolReformatFile));
        // Starts the process and listener notifications; the result arrives later through
        // FormatterProcessAdapter.processTerminated.
        processHandler.startNotify();
      }

      @Override
      public boolean cancel() {
        ProcessHandler processHandler = myHandler;
        if (processHandler != null) {
          processHandler.destroyProcess();
        }
        // Reports success even when run has not yet created a process, in which case there is
        // nothing to destroy.
        return true;
      }

      @Override
      public boolean isRunUnderProgress() {
        return true;
      }
    };
  }

  @Override
  protected @NotNull String getNotificationGroupId() {
    return "PHP External Quality Tools";
  }

  @Override
  protected @NotNull String getName() {
    return PhpBundle.message("php.external.formatter");
  }

  @Override
  protected boolean needToUpdate() {
    return false;
  }

  @Override
  public @NotNull Set<Feature> getFeatures() {
    return Collections.emptySet();
  }

  @Override
  public @Nullable Class<? extends FormattingService> runAfter() {
    // With the php.use.internal.formatter setting on, or in tests, this service runs after the
    // core formatter, so the external tool reformats its result; otherwise no order is requested.
    return AdvancedSettings.getBoolean("php.use.internal.formatter") || ApplicationManager.getApplication().isUnitTestMode()
           ? CoreFormattingService.class : null;
  }

  @Override
  protected AnAction @NotNull [] getTimeoutActions(@NotNull FormattingContext context) {
    Project project = context.getProject();
    // The first action adds the file to the active tool's exclusion list, so later requests for it
    // return no task; the second sets the external formatter to NO.
    return new AnAction[]{NotificationAction.createSimpleExpiring(
      PhpBundle.message("add.to.excluded.files.action", context.getContainingFile().getName()),
      () -> {
        QualityToolsExternalFormatterConfiguration.ExternalFormatter formatter =
          QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter();
        if (formatter != QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO && context.getVirtualFile() != null) {
          QualityToolBlackList blackList;
          if (formatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER) {
            blackList = PhpCSFixerQualityToolType.INSTANCE.getQualityToolBlackList(project);
          }
          else if (formatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF) {
            blackList = PhpCSQualityToolType.INSTANCE.getQualityToolBlackList(project);
          }
          else {
            blackList = LaravelPintQualityToolType.INSTANCE.getQualityToolBlackList(project);
          }
          blackList.addFile(context.getVirtualFile());
        }
      }),
      NotificationAction.createSimpleExpiring(PhpBundle.message("turn.off.external.formatter", getName()), () -> {
        QualityToolsExternalFormatterConfiguration.getInstance(project)
          .setExternalFormatter(QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO);
      })};
  }


  /**
   * Turns the end of the formatter process into a formatting result or an error for the pending
   * request.
   */
  class FormatterProcessAdapter extends QualityToolReformatFile.MyProcessAdapter {
    private final AsyncFormattingRequest myRequest;

    private final QualityToolReformatFile myQualityToolReformatFile;

    FormatterProcessAdapter(@NotNull VirtualFile virtualFile,
                            ProcessHandler processHandler,
                            AsyncFormattingRequest request,
                            QualityToolReformatFile qualityToolReformatFile) {
      super(virtualFile, processHandler);
      myRequest = request;
      myQualityToolReformatFile = qualityToolReformatFile;
    }


    @Override
    public void processTerminated(@NotNull ProcessEvent event) {
      super.processTerminated(event);
      int exitCode = event.getExitCode();
      // An error is reported only when the exit code is non-zero and the tool asks for such codes;
      // for example, exit code 1 with reportNonZeroCodes false still loads the file text as the
      // result.
      if (exitCode != 0 && myQualityToolReformatFile.reportNonZeroCodes()) {
        String text = event.getText();
        // Uses the process text if present, otherwise a generic non-zero-exit message.
        myRequest.onError(getName(), StringUtil.isEmpty(text) ? PhpBundle.message("notification.content.process.exited.with.non.zero.code")
                                                              : text);
      }
      else {
        try {
          // The rewritten file is read from disk, then the virtual file system is refreshed so it
          // picks up the external change.
          myRequest.onTextReady(VfsUtilCore.loadText(myVirtualFile));
          VfsUtil.markDirtyAndRefresh(false, false, false, myVirtualFile);
        }
        catch (IOException e) {
          // A failed read is turned into an error on the request instead of a result.
          myRequest.onError(getName(), PhpBundle.message("notification.content.formatter.couldn.t.apply.result.external.tool"));
        }
      }
    }
  }

  /**
   * Looked up lazily under the same group id that getNotificationGroupId returns.
   */
  public static final NotNullLazyValue<NotificationGroup> NOTIFICATION_GROUP =
    NotNullLazyValue.lazy(() -> NotificationGroupManager.getInstance().getNotificationGroup("PHP External Quality Tools"));
}
