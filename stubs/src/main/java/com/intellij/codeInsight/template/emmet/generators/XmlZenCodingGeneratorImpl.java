// Stand-in for the Emmet engine's XmlZenCodingGeneratorImpl: the generator of XML-like markup, registered under
// com.intellij.xmlZenCodingGenerator, that expands an abbreviation where isMyContext takes the place (the expansion
// itself is the Emmet engine's, which the host does not have).
package com.intellij.codeInsight.template.emmet.generators;

import com.intellij.codeInsight.template.CustomTemplateCallback;

public abstract class XmlZenCodingGeneratorImpl {
  /** Whether an abbreviation at the callback's place is expanded by this generator (wrapping: around a selection). */
  public abstract boolean isMyContext(CustomTemplateCallback callback, boolean wrapping);
}
