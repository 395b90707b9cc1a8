// Stand-in for the platform's CommonOptionPanes: option panes that several inspections share.
package com.intellij.codeInspection.options;

public final class CommonOptionPanes {
  private CommonOptionPanes() {
  }

  /** A naming convention's options: the pattern a name must match and its shortest and longest length. */
  public static OptPane conventions(String minLengthProperty, String maxLengthProperty, String regexProperty) {
    return OptPane.pane(new OptString(regexProperty, "Pattern:"),
                        OptPane.number(minLengthProperty, "Min length:", 0, 1_000_000),
                        OptPane.number(maxLengthProperty, "Max length:", 0, 1_000_000));
  }
}
