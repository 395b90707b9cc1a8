/*
 * Writes one message into a Composer log console and finishes it. The constructor prints the
 * message id and, optionally, a settings id. Callers then may print the command, which can
 * register rerun data under that id, and any process output parts. The message ends with
 * printSummary: it prints the summary, may post a notification whose action reopens the log at
 * this id, scrolls to the end and detaches. SummaryMessage holds the summary pieces, some of them
 * links. Settings maps id strings to settings pages for the built-in pages and for
 * extension-provided ones. A builder must not be used after printSummary or detach, because both
 * clear its console reference.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigurable;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;
import com.jetbrains.php.composer.actions.log.lang.highlighter.ComposerLogHighlighter;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.testFramework.PhpTestFrameworksConfigurable;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerLogMessageBuilder {
  private static final Logger LOG = Logger.getInstance(ComposerLogMessageBuilder.class);
  /**
   * Key for the rerun data and for the show-in-log action.
   */
  private final ComposerLogService.MessageId myId;
  /**
   * Not final because detach sets it to null.
   */
  private ComposerLogConsoleViewInterface myConsole;
  /**
   * Passed unchanged to every print call on the console.
   */
  private final @Nullable ModalityState myModalityState;

  public ComposerLogMessageBuilder(@NotNull ComposerLogService.MessageId id,
                                   @Nullable Settings settings,
                                   @NotNull ComposerLogConsoleViewInterface console,
                                   @Nullable ModalityState modalityState) {
    myId = id;
    myConsole = console;
    myModalityState = modalityState;
    // Printed in the constructor, so each message starts with its id part before any command or
    // output.
    myConsole.print(ComposerLogConsoleViewInterface.MessagePart.ID, myId.getTextPart(), ComposerLogHighlighter.DEFAULT_CONTENT_TYPE,
                    myModalityState);
    // With settings, a separator and the settings id are appended to the same ID part; with null,
    // only the message id is printed.
    if (settings != null) {
      myConsole.print(ComposerLogConsoleViewInterface.MessagePart.ID, " \u2006", ComposerLogHighlighter.DEFAULT_CONTENT_TYPE, myModalityState);
      myConsole.print(ComposerLogConsoleViewInterface.MessagePart.ID, settings.myId, ComposerLogHighlighter.DEFAULT_CONTENT_TYPE,
                      myModalityState);
    }
  }

  /**
   * Prints the command with the successful-command styling. Rerun data is stored only when both
   * the generator and the project are non-null. Returns this for chaining.
   */
  public ComposerLogMessageBuilder printCommand(@NotNull String command,
                                                @Nullable ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> executorGenerator,
                                                @Nullable Project project) {
    myConsole.print(ComposerLogConsoleViewInterface.MessagePart.COMMAND, command, ComposerLogHighlighter.SUCCESSFUL_COMMAND_CONTENT_TYPE,
                    myModalityState);
    if (executorGenerator != null && project != null) {
      ComposerLogService.getInstance(project).putRerunData(myId, executorGenerator);
    }
    return this;
  }

  /**
   * The content type is derived from the process output key, so stdout and stderr text keep their
   * own console styling.
   */
  public void printOutputPart(String text, Key outputType) {
    final ConsoleViewContentType contentType = ConsoleViewContentType.getConsoleViewType(outputType);
    myConsole.print(ComposerLogConsoleViewInterface.MessagePart.OUTPUT, text, contentType, myModalityState);
  }

  /**
   * Shorthand for a successful summary that only goes to the console, with no notification.
   */
  public void printSummary(String text) {
    printSummary(text, true, false, null, null);
  }

  public void printSummary(String text,
                           boolean success,
                           boolean showInEventLog,
                           NotificationType notificationType,
                           Project project) {
    printSummary(new SummaryMessage(text), success, showInEventLog, notificationType, project);
  }

  /**
   * The console always gets the summary. For example, showInEventLog true with INFORMATION while
   * the console is visible gives no notification, whereas ERROR notifies even when the console is
   * shown.
   */
  public void printSummary(SummaryMessage text,
                           boolean success,
                           boolean showInEventLog,
                           NotificationType notificationType,
                           Project project,
                           AnAction... actions) {
    text.printToConsole(myConsole, success, myModalityState);

    if (showInEventLog && (notificationType == NotificationType.ERROR || !myConsole.isShown())) {
      // A project is required whenever a notification is posted.
      LOG.assertTrue(project != null);
      // A null type passes the ERROR test as not-error, so it notifies only when the console is
      // hidden, and then as INFORMATION.
      if (notificationType == null) {
        notificationType = NotificationType.INFORMATION;
      }
      // Captures project and myId, so the action can reopen the console at this message after the
      // builder has detached.
      final AnAction logAction = new DumbAwareAction(PhpBundle.message("action.show.in.log.text")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          ComposerLogService.getInstance(project).getConsoleView().show(myId);
        }
      };
      // The notification body uses the flattened summary text, so links appear as plain text.
      final Notification n = new Notification(ComposerUtils.getComposerGroupDisplayId(),
                                              PhpBundle.message("framework.composer"),
                                              text.forNotification(),
                                              notificationType);
      n.addAction(logAction);
      // Caller actions are added after the show-in-log action.
      n.addActions(List.of(actions));
      Notifications.Bus.notify(n, project);
    }

    // Scrolling happens before detach because detach clears the console reference.
    myConsole.scrollToEnd();
    detach();
  }

  public static class SummaryMessage {
    /**
     * Each pair is a text and an optional link; a null link marks plain text.
     */
    private final List<Pair<String, ? extends HyperlinkInfo>> myElements = new ArrayList<>();

    public SummaryMessage() {
    }

    public SummaryMessage(String text) {
      appendText(text);
    }

    public SummaryMessage appendText(String text) {
      myElements.add(Pair.create(text, null));
      return this;
    }

    /**
     * When no presentable path exists, nothing is appended and the message continues without the
     * link.
     */
    public SummaryMessage appendFileLink(@NotNull VirtualFile file, @NotNull Project project) {
      String filePath = ComposerUtils.getPresentablePath(file, project);
      if (filePath == null) {
        return this;
      }
      HyperlinkInfo hyperlinkInfo = new OpenFileHyperlinkInfo(new OpenFileDescriptor(project, file));
      return appendLink(filePath, hyperlinkInfo);
    }

    public SummaryMessage appendLink(@NotNull String text, @NotNull HyperlinkInfo hyperlinkInfo) {
      myElements.add(Pair.create(text, hyperlinkInfo));
      return this;
    }

    /**
     * success picks both the message part and the content type. Link elements go through
     * printHyperlink, which does not take the content type.
     */
    public void printToConsole(ComposerLogConsoleViewInterface console, boolean success, ModalityState modalityState) {
      final ComposerLogConsoleViewInterface.MessagePart messagePart = success
                                                                      ? ComposerLogConsoleViewInterface.MessagePart.SUCCESS_SUMMARY
                                                                      : ComposerLogConsoleViewInterface.MessagePart.FAILURE_SUMMARY;
      final ConsoleViewContentType contentType = success
                                                ? ComposerLogHighlighter.SUCCESSFUL_SUMMARY_TEXT_CONTENT_TYPE
                                                : ComposerLogHighlighter.FAILED_SUMMARY_TEXT_CONTENT_TYPE;
      for (final Pair<String, ? extends HyperlinkInfo> element : myElements) {
        if (element.second == null) {
          console.print(messagePart, element.first, contentType, modalityState);
        }
        else {
          console.printHyperlink(messagePart, element.first, element.second, modalityState);
        }
      }
    }

    @NlsSafe
    public String forNotification() {
      StringBuilder s = new StringBuilder();
      for (Pair<String, ? extends HyperlinkInfo> element : myElements) {
        s.append(element.first);
      }
      return s.toString();
    }
  }

  public abstract static class Settings {
    /**
     * Extension-provided settings, searched only after the built-in ones.
     */
    static ExtensionPointName<Settings> EP_NAME = ExtensionPointName.create("com.jetbrains.php.openSettingsProvider");
    /**
     * Each built-in entry is an anonymous subclass with its own id string and its own way of
     * opening a settings page.
     */
    public static final Settings COMPOSER = new Settings("\u2000") {
      @Override
      public void show(@NotNull Project project) {
        PhpUiUtil.editConfigurable(project, new ComposerConfigurable(project, false, true));
      }
    };
    public static final Settings PHP = new Settings("\u2001") {
      @Override
      public void show(@NotNull Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, PhpProjectConfigurable.class);
      }
    };
    public static final Settings DIRECTORIES = new Settings("\u2002") {
      @Override
      public void show(@NotNull Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, PhpBundle.message("directories"));
      }
    };
    public static final Settings TEST_FRAMEWORKS = new Settings("\u2003") {
      @Override
      public void show(@NotNull Project project) {
        PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project));
      }
    };
    public static final Settings CODE_SNIFFER = new Settings("\u2004") {
      @Override
      public void show(@NotNull Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, PhpBundle.message("configurable.quality.tool.php.code.sniffer"));
      }
    };
    public static final Settings MESS_DETECTOR = new Settings("\u2005") {
      @Override
      public void show(@NotNull Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, PhpBundle.message("configurable.quality.tool.mess.detector"));
      }
    };
    public static final Settings CS_FIXER = new Settings("\u2008") {
      @Override
      public void show(@NotNull Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, PhpBundle.message("configurable.quality.tool.php.cs.fixer"));
      }
    };

    public static final Settings LARAVEL_PINT = new Settings("\u2010") {
      @Override
      public void show(@NotNull Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, PhpBundle.message("configurable.quality.tool.laravel.pint"));
      }
    };

    /**
     * Passed as the settings page name without going through the message bundle.
     */
    @NlsSafe private static final String PHING_NAME = "Phing";
    public static final Settings PHING = new Settings("\u200A") {
      @Override
      public void show(@NotNull Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, PHING_NAME);
      }
    };

    /**
     * The search order for findById, so the first entry with an equal id wins.
     */
    static List<Settings> mySettings = new SmartList<>(COMPOSER, CODE_SNIFFER, PHP, DIRECTORIES, TEST_FRAMEWORKS, MESS_DETECTOR, CS_FIXER,
                                                       PHING, LARAVEL_PINT);
    private final String myId;

    public Settings(String id) {
      myId = id;
    }

    public String getId() {
      return myId;
    }

    public abstract void show(@NotNull Project project);

    /**
     * A null id gives null. Otherwise the built-in entries are searched first, then the extension
     * list; with no match the result is null.
     */
    public static @Nullable Settings findById(String id) {
      if (id == null) {
        return null;
      }

      for (Settings s : mySettings) {
        if (s.getId().equals(id)) {
          return s;
        }
      }

      return EP_NAME.getExtensionList().stream().filter(i -> i.getId().equals(id)).findFirst().orElse(null);
    }
  }

  /**
   * Ends this builder's use of the console. Later print calls on it have no console to write to.
   */
  public void detach() {
    myConsole.detach();
    myConsole = null;
  }
}
