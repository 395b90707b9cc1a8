// Stand-in for the platform's TextWithMnemonic: a text with the mnemonic its '&' or '_' marks, which the text leaves out.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class TextWithMnemonic {
  private final String myText;
  private final int myMnemonicIndex;

  private TextWithMnemonic(String text, int mnemonicIndex) {
    myText = text;
    myMnemonicIndex = mnemonicIndex;
  }

  /** The text with its first '&' or '_' (not doubled) taken as the mark of the next character. */
  public static @NotNull TextWithMnemonic parse(@NotNull String text) {
    for (int i = 0; i < text.length() - 1; i++) {
      char c = text.charAt(i);
      if ((c == '&' || c == '_') && text.charAt(i + 1) != c) {
        return new TextWithMnemonic(text.substring(0, i) + text.substring(i + 1), i);
      }
    }
    return new TextWithMnemonic(text, -1);
  }

  public @NotNull TextWithMnemonic replaceFirst(@NotNull String target, @NotNull String replacement) {
    int at = myText.indexOf(target);
    if (at < 0) return this;
    int index = myMnemonicIndex > at ? myMnemonicIndex + replacement.length() - target.length() : myMnemonicIndex;
    return new TextWithMnemonic(myText.substring(0, at) + replacement + myText.substring(at + target.length()), index);
  }

  public int getMnemonicIndex() {
    return myMnemonicIndex;
  }

  @Override
  public String toString() {
    return myText;
  }
}
