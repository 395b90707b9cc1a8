// Stand-in for the platform's WritableRefEntity: a graph node whose owner and children can be changed.
package com.intellij.codeInspection.reference;

public interface WritableRefEntity extends RefEntity {
  void add(RefEntity child);

  void removeChild(RefEntity child);

  void setOwner(WritableRefEntity owner);

  @Override
  WritableRefEntity getOwner();
}
