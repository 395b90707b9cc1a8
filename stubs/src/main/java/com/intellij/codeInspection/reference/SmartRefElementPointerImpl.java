// Stand-in for the platform's SmartRefElementPointerImpl: a type and qualified name, and the node they resolve to.
package com.intellij.codeInspection.reference;

import org.jdom.Element;

public class SmartRefElementPointerImpl implements SmartRefElementPointer {
  private final boolean myIsPersistent;
  private final String myType;
  private final String myFQName;
  private RefEntity myRefElement;

  public SmartRefElementPointerImpl(RefEntity ref, boolean isPersistent) {
    myIsPersistent = isPersistent;
    myRefElement = ref;
    myType = ref.getRefManager().getType(ref);
    myFQName = ref.getExternalName();
  }

  public SmartRefElementPointerImpl(String type, String fqName) {
    myIsPersistent = true;
    myType = type;
    myFQName = fqName;
  }

  @Override
  public boolean isPersistent() {
    return myIsPersistent;
  }

  @Override
  public String getType() {
    return myType;
  }

  @Override
  public String getFQName() {
    return myFQName;
  }

  @Override
  public RefEntity getRefElement() {
    return myRefElement;
  }

  @Override
  public boolean resolve(RefManager manager) {
    if (myRefElement != null) return myRefElement.isValid();
    myRefElement = manager.getReference(myType, myFQName);
    return myRefElement != null;
  }

  @Override
  public void freeReference() {
    myRefElement = null;
  }

  /** Adds an "entry_point" child naming the node by TYPE and FQNAME. */
  @Override
  public void writeExternal(Element parentNode) {
    Element element = new Element("entry_point");
    element.setAttribute("TYPE", myType);
    element.setAttribute("FQNAME", myFQName);
    parentNode.addContent(element);
  }
}
