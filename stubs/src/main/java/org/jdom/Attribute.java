// Stand-in for the platform's JDOM fork (org.jdom.Attribute): a named value of an element.
package org.jdom;

public class Attribute implements Cloneable {
  private final String name;
  private String value;
  private final Namespace namespace;

  public Attribute(String name, String value) {
    this(name, value, Namespace.NO_NAMESPACE);
  }

  /**
   * A null value becomes the empty string and neither name nor value is checked, unlike JDOM,
   * whose Attribute verifies both and refuses a null value.
   */
  public Attribute(String name, String value, Namespace namespace) {
    this.name = name;
    this.value = value == null ? "" : value;
    this.namespace = namespace == null ? Namespace.NO_NAMESPACE : namespace;
  }

  private Element parent;

  /** The element the attribute is set on, or null when it is on none. */
  public Element getParent() {
    return parent;
  }

  void setParent(Element parent) {
    this.parent = parent;
  }

  public String getName() {
    return name;
  }

  public Namespace getNamespace() {
    return namespace;
  }

  public String getValue() {
    return value;
  }

  public Attribute setValue(String value) {
    this.value = value == null ? "" : value;
    return this;
  }

  public int getIntValue() throws DataConversionException {
    try {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      throw new DataConversionException(name, "int");
    }
  }

  public boolean getBooleanValue() throws DataConversionException {
    String v = value.trim();
    if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on") || v.equals("1") || v.equalsIgnoreCase("yes")) return true;
    if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("off") || v.equals("0") || v.equalsIgnoreCase("no")) return false;
    throw new DataConversionException(name, "boolean");
  }

  @Override
  public Attribute clone() {
    return new Attribute(name, value, namespace);
  }

  @Override
  public String toString() {
    return "[Attribute: " + name + "=\"" + value + "\"]";
  }
}
