// Stand-in for the platform's RefactoringBundle: the refactoring messages by key from messages/RefactoringBundle on the class path;
// a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.refactoring;

import com.intellij.DynamicBundle;

import java.util.MissingResourceException;

public final class RefactoringBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(RefactoringBundle.class, "messages.RefactoringBundle");

  private RefactoringBundle() {
  }

  public static String message(String key, Object... params) {
    try {
      return INSTANCE.getMessage(key, params);
    }
    catch (MissingResourceException e) {
      return "!" + key + "!";
    }
  }

  /** The message a refactoring that cannot run shows: the common lead-in, then the reason. */
  public static String getCannotRefactorMessage(String message) {
    return message("cannot.perform.refactoring") + (message == null ? "" : "\n" + message);
  }

  public static String getSearchInCommentsAndStringsText() {
    return message("search.in.comments.and.strings");
  }

  public static String getSearchForTextOccurrencesText() {
    return message("search.for.text.occurrences");
  }
}
