// Stand-in for the platform's HtmlFileImpl: the PSI of an HTML file, or of a file's HTML view, whose document is its
// XmlDocument child (the host has no HTML parser, so none is made here).
package com.intellij.psi.impl.source.html;

import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.xml.XmlDocument;

public abstract class HtmlFileImpl extends PsiFileImpl {
  protected HtmlFileImpl(FileViewProvider provider) {
    super(provider);
  }

  public XmlDocument getDocument() {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof XmlDocument document) return document;
    }
    return null;
  }
}
