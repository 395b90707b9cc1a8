/*
 * A project service that owns the Composer log console and the table of rerun generators, keyed by
 * message id. report prints a summary into the console on a pooled thread. The console view is
 * created lazily and under a read action. putRerunData stores a generator under a message id's
 * prefixed text, and getExecutor returns it for the rerun gutter icon. cleanRerunMap drops entries
 * whose ids are older than a given one. The nested MessageId class builds these ids from a fixed
 * ordered set of symbol characters and defines how they are ordered.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.execution.ExecutionException;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kotlin.text.Regex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerLogService implements Disposable {
  private static final Logger LOG = Logger.getInstance(ComposerLogService.class);
  private final @NotNull Project myProject;
  /**
   * Null until the first getConsoleView call; guarded by that synchronized method.
   */
  private ComposerLogConsoleView myConsoleView;
  private final Map<String, ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException>> myRerunMap;
  /**
   * Not one of the id symbols, but ID_SYMBOLS_REGEX matches it along with them.
   */
  public static final char AI_ASSISTANT_SUFFIX = (char)0x2007;

  public ComposerLogService(@NotNull Project project) {
    myRerunMap = new HashMap<>();
    myProject = project;
  }

  public static @NotNull ComposerLogService getInstance(@NotNull Project project) {
    return project.getService(ComposerLogService.class);
  }

  /**
   * Synchronized so that concurrent report calls from pooled threads create only one console view.
   */
  public synchronized @NotNull ComposerLogConsoleView getConsoleView() {
    if (myConsoleView == null) {
      myConsoleView = ReadAction.compute(() -> new ComposerLogConsoleView(myProject));
    }
    return myConsoleView;
  }

  public void report(String summary, @Nullable ComposerLogMessageBuilder.Settings settings) {
    report(summary, settings, true, null, false);
  }

  public void report(String summary, @Nullable ComposerLogMessageBuilder.Settings settings,
                     boolean success, @Nullable NotificationType type, boolean showNotification) {
    // In unit test mode nothing is printed and no thread is started.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      getConsoleView().attachMessageBuilder(null, settings, ModalityState.defaultModalityState())
        .printSummary(summary, success, showNotification, type, myProject);
    });
  }

  public void putRerunData(@NotNull MessageId messageId, @NotNull
  ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> generator) {
    myRerunMap.put(messageId.getTextPartWithPrefix(), generator);
  }

  public @Nullable ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutor(String messageId) {
    return myRerunMap.get(messageId);
  }

  /**
   * The removal runs later on the event dispatch thread, not on the caller's thread.
   */
  void cleanRerunMap(String oldestAvailableMessageId) {
    ApplicationManager.getApplication().invokeLater(() -> {
      // Removes every key that isLess ranks before the given id, meaning every id produced earlier
      // in the sequence.
      myRerunMap.keySet().removeIf((id) -> MessageId.isLess(id, oldestAvailableMessageId));
    });
  }

  @Override
  public void dispose() {

  }

  /**
   * An id is a char array of ID_SYMBOLS. Longer ids come later, and among ids of equal length a
   * higher first differing symbol comes earlier.
   */
  public static final class MessageId {
    //Keep in mind order of chars
    private static final char[] ID_SYMBOLS = {
      (char)0x2000,
      (char)0x2001,
      (char)0x2002,
      (char)0x2003,
      (char)0x2004,
      (char)0x2005,
      (char)0x2006,
    };
    /**
     * Index 0 is the symbol that getNextId lowers; the remaining positions only grow as the id
     * gets longer.
     */
    private final char @NotNull [] id;

    @SuppressWarnings("RegExpRedundantEscape")
    public static final Regex ID_SYMBOLS_REGEX = new Regex("[" + new String(ID_SYMBOLS) + AI_ASSISTANT_SUFFIX + "]");

    public static MessageId getFirst() {
      // The starting id is one character long and holds the highest symbol.
      return new MessageId(new char[]{ID_SYMBOLS[ID_SYMBOLS.length - 1]});
    }

    private MessageId(char @NotNull [] id) {
      this.id = id;
    }

    public String getTextPart() {
      return new String(id);
    }

    public String getTextPartWithPrefix() {
      return ComposerLogConsoleViewInterface.MessagePart.ID.getPrefix() + getTextPart();
    }

    /**
     * Message id is a sequence of {@link #ID_SYMBOLS}.
     * The next id lowers the first symbol by one; once the first symbol is the lowest one,
     * the highest symbol is prepended instead.
     */
    public @Nullable MessageId getNextId() {
      if (id[0] != ID_SYMBOLS[0]) {
        for (int j = 1; j < ID_SYMBOLS.length; j++) {
          if (ID_SYMBOLS[j] == id[0]) {
            // The tail is copied from index 1 and only the first char is replaced. For example,
            // with the symbols indexed from 0 to 6, [s3, s0] becomes [s2, s0].
            char[] cloned = new char[id.length];
            System.arraycopy(id, 1, cloned, 1, id.length - 1);
            cloned[0] = ID_SYMBOLS[j - 1];
            return new MessageId(cloned);
          }
        }
        // Reached only when the first char is not one of ID_SYMBOLS. The caller then gets null.
        LOG.error("Unexpected char " + Character.getName(id[0]) + " not found");
        return null;
      }
      // The first char is already the lowest symbol, so a new highest symbol is prepended. For
      // example, [s0] becomes [s6, s0], which is one character longer.
      char[] newId = new char[id.length + 1];
      System.arraycopy(id, 0, newId, 1, id.length);
      newId[0] = ID_SYMBOLS[ID_SYMBOLS.length - 1];
      return new MessageId(newId);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      MessageId messageId = (MessageId)o;
      return Arrays.equals(id, messageId.id);
    }

    public static boolean isLess(String s1, String s2) {
      // Fewer characters means an earlier id, since getNextId only ever lengthens ids.
      if (s1.length() != s2.length()) {
        return s1.length() < s2.length();
      }
      for (int j = 0; j < s1.length(); j++) {
        char ch = s1.charAt(j);
        char chSecond = s2.charAt(j);
        if (ch != chSecond) {
          // binarySearch relies on ID_SYMBOLS being in ascending order. A shared prefix matches in
          // both strings, so it never reaches this point.
          int idC = Arrays.binarySearch(ID_SYMBOLS, ch);
          int idChSecond = Arrays.binarySearch(ID_SYMBOLS, chSecond);
          // A higher symbol index means an earlier id. For example, isLess(s6, s5) is true because
          // 6 > 5, and s5 is the id that follows s6.
          return idC > idChSecond;
        }
      }
      // Equal strings are not less than each other.
      return false;
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(id);
    }
  }
}
