package com.jetbrains.php.debug.validation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The validation script's answer could not be read: a short message for the result list and, where there is one, a longer
 * description (e.g. what was fetched instead).
 */
public class PhpWebServerValidationException extends Exception {
  private final String myShortMessage;
  private final String myDescription;

  public PhpWebServerValidationException(@NotNull String shortMessage, @Nullable String description) {
    // The message joins both parts, e.g. "Bad answer" and "HTML page" give "Bad answer: HTML
    // page"; without a description it is the short message alone.
    super(description != null ? shortMessage + ": " + description : shortMessage);
    myShortMessage = shortMessage;
    myDescription = description;
  }

  public @NotNull String getShortMessage() {
    return myShortMessage;
  }

  public @Nullable String getDescription() {
    return myDescription;
  }
}
