package com.jetbrains.php.lang.documentation;

import org.jetbrains.annotations.NotNull;

/**
 * A section of an element's quick documentation that its doc source adds beside the standard ones
 * ("Overrides", "Implements"): a name and its HTML content, shown as a row of the sections table.
 */
public final class PhpDocSection {
  private final @NotNull String myName;
  private final @NotNull String myContent;

  /**
   * The content is HTML, so plain text in it must be escaped before it is passed in.
   */
  public PhpDocSection(@NotNull String name, @NotNull String content) {
    myName = name;
    myContent = content;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getContent() {
    return myContent;
  }
}
