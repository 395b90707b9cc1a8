// Stand-in for the platform's RefFileImpl: the graph node of a file.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiFile;

public class RefFileImpl extends RefElementImpl implements RefFile {
  protected RefFileImpl(PsiFile file, RefManager manager) {
    super(file, manager);
  }

  @Override
  public PsiFile getPsiElement() {
    return (PsiFile)super.getPsiElement();
  }

  @Override
  public void accept(RefVisitor visitor) {
    visitor.visitFile(this);
  }
}
