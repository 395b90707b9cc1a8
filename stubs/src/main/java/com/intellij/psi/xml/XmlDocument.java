// Stand-in for the platform's XmlDocument: the document element of an XML or HTML file (its prolog and content).
package com.intellij.psi.xml;

public interface XmlDocument extends XmlElement {
}
