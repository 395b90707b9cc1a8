// Stand-in for the platform's SmartRefElementPointer: names a graph node by type and qualified name so it can be
// saved and found again in a later graph.
package com.intellij.codeInspection.reference;

import org.jdom.Element;

public interface SmartRefElementPointer {
  boolean isPersistent();

  String getType();

  String getFQName();

  RefEntity getRefElement();

  boolean resolve(RefManager manager);

  void freeReference();

  void writeExternal(Element parentNode);
}
