// Stand-in for the platform's RefEntity: a node of the inspection reference graph (a file, a declaration, a module).
package com.intellij.codeInspection.reference;

import com.intellij.openapi.util.UserDataHolder;

import java.util.List;

public interface RefEntity extends UserDataHolder {
  String getName();

  String getQualifiedName();

  String getExternalName();

  List<RefEntity> getChildren();

  RefEntity getOwner();

  void accept(RefVisitor refVisitor);

  boolean isValid();

  RefManager getRefManager();
}
