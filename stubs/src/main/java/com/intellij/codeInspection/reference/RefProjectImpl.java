// Stand-in for the platform's RefProjectImpl: the root node of the reference graph (the project).
package com.intellij.codeInspection.reference;

public class RefProjectImpl extends RefEntityImpl {
  public RefProjectImpl(RefManager manager) {
    super(manager.getProject().getName(), manager);
  }
}
