// Stand-in for the platform's InspectionElement: an inspection shown as an element (e.g. the target of a documentation
// link that names it), with no place in any file.
package com.intellij.codeInspection.actions;

import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.FakePsiElement;

public class InspectionElement extends FakePsiElement {
  private final InspectionToolWrapper<?, ?> myWrapper;
  private final PsiManager myManager;

  public InspectionElement(InspectionToolWrapper<?, ?> wrapper, PsiManager manager) {
    myWrapper = wrapper;
    myManager = manager;
  }

  public InspectionToolWrapper<?, ?> getToolWrapper() {
    return myWrapper;
  }

  @Override
  public PsiElement getParent() {
    return null;
  }

  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @Override
  public String getName() {
    return myWrapper.getShortName();
  }

  @Override
  public String getPresentableText() {
    return myWrapper.getDisplayName();
  }
}
