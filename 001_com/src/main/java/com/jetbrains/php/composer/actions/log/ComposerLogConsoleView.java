/*
 * Shows Composer output in a console that can be placed in the Run tool window. A writer first
 * calls attachMessageBuilder, which takes the single permit of a fair semaphore and returns a
 * builder stamped with the next message id; detach gives the permit back. print and printHyperlink
 * do not write directly. They queue a PrintingData and schedule an alarm request, and doPrint
 * later drains the queue through a prefix printer that forwards to the console. show puts the
 * console on screen and scrolls to a message id. A document listener on the console reacts to text
 * removed or inserted at the very start of the log. When the log no longer begins with an
 * ID-prefixed line, it deletes the text up to the next such line.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.impl.ConsoleViewUtil;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.command.undo.UndoUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.psi.AbstractFileViewProvider;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.content.Content;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.jetbrains.php.PhpBundle;

import java.awt.BorderLayout;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLogConsoleView implements ComposerLogConsoleViewInterface {
  private static final Logger LOG = Logger.getInstance(ComposerLogConsoleView.class);
  private final static @NlsSafe String CONTENT_NAME = "Composer Log";
  private final static @NlsSafe String FILE_NAME = "Composer Log." + ComposerLogFileType.INSTANCE.getDefaultExtension();

  private final MyConsole myConsole;
  private JComponent myComponentForToolwindow;
  /**
   * Ids start at MessageId.getFirst() and are advanced atomically, so concurrent attach calls
   * never get the same id.
   */
  private final AtomicReference<ComposerLogService.MessageId> myMessageId = new AtomicReference<>(ComposerLogService.MessageId.getFirst());
  /**
   * A single permit means only one message builder is attached at a time. Fairness makes waiting
   * writers attach in arrival order.
   */
  private final Semaphore myAttachmentSemaphore = new Semaphore(1,true);
  private final Queue<PrintingData> myPrintQueue = new ConcurrentLinkedQueue<>();
  private final Alarm myPrintAlarm;
  /**
   * Guards adding to the queue together with scheduling the alarm request, and polling in doPrint.
   */
  private final Object PRINT_LOCK = new Object();
  private final ComposerLogPrefixPrinter myPrinter;

  public ComposerLogConsoleView(@NotNull final Project project) {
    myConsole = new MyConsole(project);
    // The alarm is parented to the console, so disposing the console disposes the alarm, and
    // schedulePrinting then drops new output.
    myPrintAlarm = new Alarm(myConsole);
    synchronized (PRINT_LOCK) {
      myPrinter = new ComposerLogPrefixPrinter() {
        @Override
        protected void doPrint(String text, @Nullable ConsoleViewContentType contentType, @Nullable HyperlinkInfo info) {
          // Hyperlink entries carry info and a null type. Plain entries carry a type, and a null
          // type falls back to normal output.
          if (info == null) {
            myConsole.print(text, contentType == null ? ConsoleViewContentType.NORMAL_OUTPUT : contentType);
          } else {
            myConsole.printHyperlink(text, info);
          }
        }
      };
    }
  }

  public void scrollToId(ComposerLogService.MessageId id) {
    final Document document = myConsole.getEditor().getDocument();
    final String text = document.getText();
    int offset = -1;
    if (id != null) {
      // lastIndexOf picks the most recent occurrence of the id's text. A null id, or text that is
      // no longer in the log, scrolls to the end instead.
      offset = text.lastIndexOf(id.getTextPart());
    }

    if (offset != -1) {
      myConsole.scrollTo(offset);
    } else {
      myConsole.scrollToEnd();
    }
  }

  @Override
  @NotNull
  public ComposerLogMessageBuilder attachMessageBuilder(@Nullable ProgressIndicator indicator,
                                                        @Nullable ComposerLogMessageBuilder.Settings settings,
                                                        @Nullable ModalityState modalityState) {
    // The wait below can block, so it is forbidden on the event dispatch thread.
    ApplicationManager.getApplication().assertIsNonDispatchThread();

    // Polls with a one-second timeout so that a cancelled indicator is noticed about once a second
    // while waiting. An interrupt is turned into ProcessCanceledException.
    while (true) {
      if (indicator != null) {
        indicator.checkCanceled();
      }
      try {
        if (!myAttachmentSemaphore.tryAcquire(1, TimeUnit.SECONDS)) continue;
      }
      catch (InterruptedException e) {
        throw new ProcessCanceledException(e);
      }
      break;
    }
    // The permit stays held until detach is called. Without detach, every later attach keeps
    // waiting until its indicator is cancelled.
    return new ComposerLogMessageBuilder(getNextMessageId(), settings, this, modalityState);
  }

  @Override
  public void detach() {
    myAttachmentSemaphore.release();
  }

  public void show(@Nullable final ComposerLogService.MessageId id) {
    final Project project = myConsole.getProject();
    // For a disposed project the method returns before the thread assertion and before any service
    // lookup.
    if (project.isDisposed()) return;

    ThreadingAssertions.assertEventDispatchThread();

    final ComposerLogService service = ComposerLogService.getInstance(project);
    // The scroll goes to the service's console view, which need not be this instance.
    final ComposerLogConsoleView consoleView = service.getConsoleView();
    RunContentManager runContentManager = RunContentManager.getInstance(project);
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();

    // The wrapping panel is built once and reused on every later show.
    if (myComponentForToolwindow == null) {
      JComponent panel = new JPanel(new BorderLayout());
      panel.add(myConsole.getComponent(), BorderLayout.CENTER);
      myComponentForToolwindow = panel;
    }

    // A new descriptor is created on each call, but equals and hashCode treat all instances as
    // equal, so the lookup finds an existing Composer Log tab.
    final RunContentDescriptor descriptor = new ComposerLogRunContentDescriptor(myComponentForToolwindow);
    ToolWindow toolWindow = runContentManager.getToolWindowByDescriptor(descriptor);
    if (toolWindow != null) {
      runContentManager.toFrontRunContent(executor, descriptor);
    }
    else {
      // On first display the tab's icon is suppressed.
      runContentManager.showRunContent(executor, descriptor);
      Content content = descriptor.getAttachedContent();
      if (content != null) {
        content.putUserData(ToolWindow.SHOW_CONTENT_ICON, Boolean.FALSE);
        content.setIcon(null);
      }
    }

    consoleView.scrollToId(id);
  }

  private static final class ComposerLogRunContentDescriptor extends RunContentDescriptor {
    private ComposerLogRunContentDescriptor(JComponent component) {
      super(null, null, component, CONTENT_NAME);
    }

    @Override
    public boolean isContentReuseProhibited() {
      return true;
    }

    @Override
    public int hashCode() {
      // A constant hash stays consistent with an equals that compares only the class.
      return 12;
    }

    @Override
    public boolean equals(Object obj) {
      return obj != null && obj.getClass() == ComposerLogRunContentDescriptor.class;
    }
  }

  @Override
  public void print(ComposerLogConsoleViewInterface.MessagePart messagePart,
                    String text,
                    ConsoleViewContentType type,
                    @Nullable ModalityState modalityState) {
    schedulePrinting(modalityState, new PrintingData(messagePart, text, type));
  }

  private static final class PrintingData {
    @NotNull ComposerLogConsoleViewInterface.MessagePart messagePart;
    @NotNull String text;
    @Nullable HyperlinkInfo info;
    @Nullable ConsoleViewContentType type;

    private PrintingData(@NotNull ComposerLogConsoleViewInterface.MessagePart messagePart, @NotNull String text,
                         @NotNull HyperlinkInfo info) {
      this.messagePart = messagePart;
      this.text = text;
      this.info = info;
    }
    private PrintingData(@NotNull ComposerLogConsoleViewInterface.MessagePart messagePart, @NotNull String text,
                         @NotNull ConsoleViewContentType type) {
      this.messagePart = messagePart;
      this.text = text;
      this.type = type;
    }
  }

  private void schedulePrinting(@Nullable ModalityState modalityState, PrintingData printingData) {
    // After the alarm is disposed, printing requests are silently discarded.
    if (!myPrintAlarm.isDisposed()) {
      synchronized (PRINT_LOCK) {
        myPrintQueue.add(printingData);
        // Each print adds a request with zero delay. The first doPrint to run drains everything
        // queued so far, and later requests find the queue empty and return.
        myPrintAlarm.addRequest(this::doPrint, 0, modalityState == null ? ModalityState.defaultModalityState() : modalityState);
      }
    }
  }

  private void doPrint() {
    while (true) {
      final PrintingData data;
      synchronized (PRINT_LOCK) {
        // The loop ends as soon as the queue is empty. Entries come out in the order they were
        // added.
        data = myPrintQueue.poll();
      }
      if (data == null) return;
      // Each entry is printed in its own write action, because console output edits the log
      // document.
      ApplicationManager.getApplication().runWriteAction(() -> myPrinter.print(data.text, data.messagePart, data.type, data.info));
    }
  }

  @Override
  public void printHyperlink(MessagePart messagePart, String path, HyperlinkInfo info, @Nullable ModalityState modalityState) {
    schedulePrinting(modalityState, new PrintingData(messagePart, path, info));
  }

  @Override
  public void scrollToEnd() {
    ApplicationManager.getApplication().invokeLater(() -> myConsole.scrollToEnd());
  }

  @Override
  public boolean isShown() {
    // The console counts as shown when its component has been added to a parent.
    return myConsole.getParent() != null;
  }

  private ComposerLogService.MessageId getNextMessageId() {
    // getAndUpdate returns the current id and stores its successor, so the first call returns
    // getFirst() itself.
    return myMessageId.getAndUpdate(id -> id.getNextId());
  }

  public Project getProject() {
    return myConsole.getProject();
  }

  private static final class MyConsole extends ConsoleViewImpl {
    private MyConsole(@NotNull Project project) {
      super(project, true);
      // The console is disposed together with the project's log service, and its alarm with it.
      Disposer.register(ComposerLogService.getInstance(project), this);
    }

    @Override
    protected @NotNull EditorEx doCreateConsoleEditor() {
      LightVirtualFile file = new LightVirtualFile(FILE_NAME, ComposerLogFileType.INSTANCE, "");
      file.putUserData(AbstractFileViewProvider.FREE_THREADED, true);
      Document document = FileDocumentManager.getInstance().getDocument(file);
      LOG.assertTrue(document != null);
      // Undo is disabled so that console writes and head trims never enter the undo history.
      UndoUtil.disableUndoFor(document);
      document.addDocumentListener(new DocumentListener(){
        @Override
        public void documentChanged(@NotNull DocumentEvent event) {
          // Only edits at offset 0 matter here, that is, removals or insertions at the start of
          // the log.
          if (event.getOffset() != 0) return;

          // A removal at the start whose removed text ended with a line break may leave the log
          // starting exactly at a message.
          if (event.getNewLength() == 0) {
            if (StringUtil.endsWithChar(event.getOldFragment(), '\n')) {
              String text = event.getDocument().getText();
              // An empty log, or one starting with the ID prefix, needs no trimming. In that case
              // the text before the first space is the id key passed to cleanRerunMap, and nothing
              // is passed when no space follows the first character.
              if (StringUtil.isEmpty(text) || StringUtil.startsWith(text, ComposerLogConsoleViewInterface.MessagePart.ID.getPrefix())) {
                final int spaceIndex = text.indexOf(' ');
                if (spaceIndex > 0) {
                  ComposerLogService.getInstance(getProject()).cleanRerunMap(text.substring(0, spaceIndex));
                }
                return;
              }
            }
          } else {
            // An insertion at the start that begins with the ID prefix is already a message
            // boundary, so nothing is trimmed.
            if (StringUtil.startsWith(event.getNewFragment(), ComposerLogConsoleViewInterface.MessagePart.ID.getPrefix())) return;
          }

          // All other cases trim later on the event dispatch thread, as a named command inside a
          // write action.
          ApplicationManager.getApplication().invokeLater(() -> {
            CommandProcessor.getInstance().executeCommand(getProject(),
              () -> ApplicationManager.getApplication().runWriteAction(() -> {
                Document document = getEditor().getDocument();
                final String text = document.getText();
                int index = text.indexOf("\n" + ComposerLogConsoleViewInterface.MessagePart.ID.getPrefix()); // do not catch the first row
                if (index < 0) return;
                // Deleting up to index + 1 removes everything through the newline, so the document
                // then starts with the ID-prefixed line. When no such line exists, the text is
                // left unchanged.
                document.deleteString(0, index + 1);
              }), PhpBundle.message("align.composer.log.console"), null);
          });
        }
      }, this);
      EditorFactory editorFactory = EditorFactory.getInstance();
      EditorEx editor = (EditorEx) editorFactory.createEditor(document, getProject(), EditorKind.CONSOLE);
      ConsoleViewUtil.setupConsoleEditor(editor, true, true);
      editor.getGutterComponentEx().setPaintBackground(true);
      return editor;
    }

    @Override
    protected ModalityState getStateForUpdate() {
      // Console updates are scheduled with the default modality state.
      return ModalityState.defaultModalityState();
    }

    @Override
    public void flushDeferredText() {
      // Deferred output is flushed inside a write action and as an undo-transparent action, so
      // console output never becomes an undoable step.
      ApplicationManager.getApplication().runWriteAction(() -> CommandProcessor.getInstance().runUndoTransparentAction(() -> super.flushDeferredText()));
    }

    @Override
    protected void doClear() {
      // Clearing runs as a named write command on the project.
      WriteCommandAction.runWriteCommandAction(getProject(), PhpBundle.message("clear.log"), null, () -> {
        super.doClear();
      });
    }
  }
}
