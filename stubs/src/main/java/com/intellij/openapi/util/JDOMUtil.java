// Stand-in for the platform's JDOMUtil: loads XML text into a JDOM element tree (the JDK's namespace-aware parser reads it).
package com.intellij.openapi.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class JDOMUtil {
  private JDOMUtil() {
  }

  public static Element load(CharSequence text) throws JDOMException, IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      org.w3c.dom.Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text.toString())));
      return convert(document.getDocumentElement());
    }
    catch (SAXException | ParserConfigurationException e) {
      throw new JDOMException(e.getMessage(), e);
    }
  }

  private static Element convert(org.w3c.dom.Element node) {
    Element element = new Element(node.getLocalName(), Namespace.getNamespace(node.getPrefix(), node.getNamespaceURI()));
    NamedNodeMap attributes = node.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Attr attr = (Attr)attributes.item(i);
      if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
        String prefix = "xmlns".equals(attr.getLocalName()) ? "" : attr.getLocalName();
        if (!prefix.isEmpty()) element.addNamespaceDeclaration(Namespace.getNamespace(prefix, attr.getValue()));
      }
      else {
        element.setAttribute(new Attribute(attr.getLocalName(), attr.getValue(), Namespace.getNamespace(attr.getPrefix(), attr.getNamespaceURI())));
      }
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof org.w3c.dom.Element) {
        element.addContent(convert((org.w3c.dom.Element)child));
      }
      else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        // Text is kept as read, including whitespace-only text between elements, which the
        // platform's loader drops.
        element.addContent(new Text(child.getNodeValue()));
      }
    }
    return element;
  }

  /** Whether the element is null or has no attributes and no content. */
  public static boolean isEmpty(Element element) {
    return element == null || element.isEmpty();
  }
}
