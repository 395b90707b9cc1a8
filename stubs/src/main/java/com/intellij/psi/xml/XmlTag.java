// Stand-in for the platform's XmlTag: an element of an XML file, with its name, sub-elements and text value.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlTag extends XmlElement {
  String getName();

  /** The first sub-element of the name, null when there is none. */
  XmlTag findFirstSubTag(String name);

  /** The sub-elements of the name, in order. */
  XmlTag[] findSubTags(String name);

  XmlTagValue getValue();
}
