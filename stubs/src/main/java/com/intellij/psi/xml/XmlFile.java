// Stand-in for the platform's XmlFile: the PSI of an XML file (the host has no XML language, so none is made
// here; the interface lets code ask a file whether it is one).
package com.intellij.psi.xml;

import com.intellij.psi.PsiFile;

public interface XmlFile extends PsiFile {
  /** The document's root element. */
  XmlTag getRootTag();
}
