// Stand-in for the platform's JDOM fork (org.jdom.Content): a node of an element's content, with its parent.
package org.jdom;

public abstract class Content implements Cloneable {
  protected Element parent;

  public Element getParentElement() {
    return parent;
  }

  public Content detach() {
    if (parent != null) parent.removeContent(this);
    return this;
  }

  /** The text this node holds (an element: the text of all its descendants). */
  public abstract String getValue();

  @Override
  public Content clone() {
    try {
      Content copy = (Content)super.clone();
      copy.parent = null;
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
