// Stand-in for the platform's XmlElement: the common type of the elements of XML and HTML trees (the host has no XML
// parser, so no PSI here is one; code asks whether an element is one).
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlElement extends PsiElement {
}
