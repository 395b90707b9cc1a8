// Stand-in for the platform's XmlTagValue: the text an XML element holds.
package com.intellij.psi.xml;

public interface XmlTagValue {
  String getText();

  /** The text without leading and trailing whitespace. */
  default String getTrimmedText() {
    return getText().trim();
  }
}
