// Stand-in for the platform's RefVisitor: visits nodes of the inspection reference graph.
package com.intellij.codeInspection.reference;

public class RefVisitor {
  public void visitElement(RefEntity elem) {
  }

  public void visitFile(RefFile file) {
    visitElement(file);
  }
}
