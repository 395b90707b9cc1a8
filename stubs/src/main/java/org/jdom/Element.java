// Stand-in for the platform's JDOM fork (org.jdom.Element): an XML element with its attributes and content (child elements, text).
package org.jdom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class Element extends Content {
  private String name;
  private Namespace namespace;
  private List<Namespace> additionalNamespaces = new ArrayList<>();
  private List<Attribute> attributes = new ArrayList<>();
  private List<Content> content = new ArrayList<>();

  public Element(String name) {
    this(name, Namespace.NO_NAMESPACE);
  }

  public Element(String name, Namespace namespace) {
    this.name = name;
    this.namespace = namespace == null ? Namespace.NO_NAMESPACE : namespace;
  }

  public String getName() {
    return name;
  }

  public Element setName(String name) {
    this.name = name;
    return this;
  }

  public Namespace getNamespace() {
    return namespace;
  }

  public String getNamespaceURI() {
    return namespace.getURI();
  }

  /** The namespace the prefix stands for here: declared on this element or one of its ancestors. */
  public Namespace getNamespace(String prefix) {
    if (prefix == null) return null;
    // Only each element's own namespace and its added declarations are searched, up through the
    // parents; JDOM also resolves the reserved xml prefix and attribute namespaces, which give
    // null here unless declared.
    for (Element e = this; e != null; e = e.parent) {
      if (prefix.equals(e.namespace.getPrefix())) return e.namespace;
      for (Namespace ns : e.additionalNamespaces) {
        if (prefix.equals(ns.getPrefix())) return ns;
      }
    }
    return prefix.isEmpty() ? Namespace.NO_NAMESPACE : null;
  }

  public void addNamespaceDeclaration(Namespace ns) {
    additionalNamespaces.add(ns);
  }

  public List<Namespace> getAdditionalNamespaces() {
    return additionalNamespaces;
  }

  // attributes

  public List<Attribute> getAttributes() {
    return attributes;
  }

  public boolean hasAttributes() {
    return !attributes.isEmpty();
  }

  public Attribute getAttribute(String name) {
    for (Attribute a : attributes) {
      if (a.getName().equals(name)) return a;
    }
    return null;
  }

  public String getAttributeValue(String name) {
    Attribute a = getAttribute(name);
    return a == null ? null : a.getValue();
  }

  /** The value of the attribute with this name in this namespace (none: no namespace). */
  public String getAttributeValue(String name, Namespace ns) {
    Namespace namespace = ns == null ? Namespace.NO_NAMESPACE : ns;
    for (Attribute a : attributes) {
      if (a.getName().equals(name) && a.getNamespace().equals(namespace)) return a.getValue();
    }
    return null;
  }

  public String getAttributeValue(String name, String defaultValue) {
    Attribute a = getAttribute(name);
    return a == null ? defaultValue : a.getValue();
  }

  public Element setAttribute(String name, String value) {
    Attribute a = getAttribute(name);
    if (a == null) setAttribute(new Attribute(name, value));
    else a.setValue(value);
    return this;
  }

  /**
   * The attribute is taken even when it already sits on another element, and one removed by name
   * keeps its parent; JDOM refuses an attribute that has a parent.
   */
  public Element setAttribute(Attribute attribute) {
    removeAttribute(attribute.getName());
    attributes.add(attribute);
    attribute.setParent(this);
    return this;
  }

  public boolean removeAttribute(String name) {
    return attributes.removeIf(a -> a.getName().equals(name));
  }

  // content

  public List<Content> getContent() {
    return content;
  }

  public int getContentSize() {
    return content.size();
  }

  public boolean isEmpty() {
    return content.isEmpty() && attributes.isEmpty();
  }

  public Element addContent(Content child) {
    // JDOM throws IllegalAddException here; this stub throws IllegalStateException instead.
    if (child.parent != null) throw new IllegalStateException("The content already has a parent: " + child);
    child.parent = this;
    content.add(child);
    return this;
  }

  public Element addContent(int index, Content child) {
    if (child.parent != null) throw new IllegalStateException("The content already has a parent: " + child);
    child.parent = this;
    content.add(index, child);
    return this;
  }

  public Element addContent(String text) {
    return addContent(new Text(text));
  }

  public Element addContent(Collection<? extends Content> children) {
    for (Content child : children) addContent(child);
    return this;
  }

  public boolean removeContent(Content child) {
    if (content.remove(child)) {
      child.parent = null;
      return true;
    }
    return false;
  }

  public List<Content> removeContent() {
    List<Content> removed = new ArrayList<>(content);
    for (Content c : removed) c.parent = null;
    content.clear();
    return removed;
  }

  public List<Element> getChildren() {
    // A new list is built on each call, so changing it leaves the element's content as it was,
    // unlike JDOM, whose list is live.
    List<Element> result = new ArrayList<>();
    for (Content c : content) {
      if (c instanceof Element) result.add((Element)c);
    }
    return result;
  }

  public List<Element> getChildren(String name) {
    return getChildren(name, Namespace.NO_NAMESPACE);
  }

  public List<Element> getChildren(String name, Namespace ns) {
    List<Element> result = new ArrayList<>();
    for (Element e : getChildren()) {
      if (e.name.equals(name) && Objects.equals(e.namespace, ns == null ? Namespace.NO_NAMESPACE : ns)) result.add(e);
    }
    return result;
  }

  public Element getChild(String name) {
    return getChild(name, Namespace.NO_NAMESPACE);
  }

  public Element getChild(String name, Namespace ns) {
    List<Element> children = getChildren(name, ns);
    return children.isEmpty() ? null : children.get(0);
  }

  public String getChildText(String name) {
    Element child = getChild(name);
    return child == null ? null : child.getText();
  }

  public String getChildTextTrim(String name) {
    Element child = getChild(name);
    return child == null ? null : child.getTextTrim();
  }

  public boolean removeChild(String name) {
    Element child = getChild(name);
    return child != null && removeContent(child);
  }

  public boolean removeChildren(String name) {
    boolean removed = false;
    for (Element child : getChildren(name)) removed |= removeContent(child);
    return removed;
  }

  // text

  /** The text directly in this element (not that of its children). */
  public String getText() {
    StringBuilder sb = new StringBuilder();
    for (Content c : content) {
      if (c instanceof Text) sb.append(((Text)c).getText());
    }
    return sb.toString();
  }

  public String getTextTrim() {
    return getText().trim();
  }

  public String getTextNormalize() {
    return getText().trim().replaceAll("\\s+", " ");
  }

  public Element setText(String text) {
    removeContent();
    if (text != null) addContent(new Text(text));
    return this;
  }

  @Override
  public String getValue() {
    StringBuilder sb = new StringBuilder();
    for (Content c : content) sb.append(c.getValue());
    return sb.toString();
  }

  @Override
  public Element clone() {
    Element copy = (Element)super.clone();
    copy.additionalNamespaces = new ArrayList<>(additionalNamespaces);
    copy.attributes = new ArrayList<>();
    for (Attribute a : attributes) copy.attributes.add(a.clone());
    copy.content = new ArrayList<>();
    for (Content c : content) copy.addContent(c.clone());
    return copy;
  }

  @Override
  public String toString() {
    return "[Element: <" + name + "/>]";
  }
}
