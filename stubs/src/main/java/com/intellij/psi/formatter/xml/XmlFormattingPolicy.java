// Stand-in for the platform's XmlFormattingPolicy: how the markup of a template file is formatted; here whether line
// breaks and how many blank lines are kept (the markup's own code style defaults: kept, two).
package com.intellij.psi.formatter.xml;

import com.intellij.psi.codeStyle.CodeStyleSettings;

public class XmlFormattingPolicy {
  private final CodeStyleSettings mySettings;

  public XmlFormattingPolicy(CodeStyleSettings settings) {
    mySettings = settings;
  }

  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  public boolean getShouldKeepLineBreaks() {
    return true;
  }

  public int getKeepBlankLines() {
    return 2;
  }
}
