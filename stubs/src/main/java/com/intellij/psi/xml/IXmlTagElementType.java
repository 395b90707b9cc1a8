// Stand-in for the platform's IXmlTagElementType: marks the element types of XML and HTML tags.
package com.intellij.psi.xml;

public interface IXmlTagElementType {
}
