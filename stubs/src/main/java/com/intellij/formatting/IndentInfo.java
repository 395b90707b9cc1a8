// Stand-in for the platform's IndentInfo: whitespace made of line feeds, then an indent, then spaces.
package com.intellij.formatting;

import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

public class IndentInfo {
  private final int myLineFeeds;
  private final int myIndentSpaces;
  private final int mySpaces;

  public IndentInfo(int lineFeeds, int indentSpaces, int spaces) {
    myLineFeeds = lineFeeds;
    myIndentSpaces = indentSpaces;
    mySpaces = spaces;
  }

  /** The whitespace text, its indent in tabs where the options use tabs. */
  public String generateNewWhiteSpace(CommonCodeStyleSettings.IndentOptions options) {
    String indent = options.USE_TAB_CHARACTER
                    ? "\t".repeat(myIndentSpaces / options.TAB_SIZE) + " ".repeat(myIndentSpaces % options.TAB_SIZE)
                    : " ".repeat(myIndentSpaces);
    return "\n".repeat(myLineFeeds) + indent + " ".repeat(mySpaces);
  }
}
