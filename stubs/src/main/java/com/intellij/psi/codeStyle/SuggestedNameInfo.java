// Stand-in for the platform's SuggestedNameInfo: names suggested for an element, told which one the user chose.
package com.intellij.psi.codeStyle;

public abstract class SuggestedNameInfo {
  public static final SuggestedNameInfo NULL_INFO = new SuggestedNameInfo(new String[0]) {
  };

  public final String[] names;

  public SuggestedNameInfo(String[] names) {
    this.names = names;
  }

  /** Told the name chosen (the platform's statistics remember it; this host keeps none). */
  public void nameChosen(String name) {
  }
}
