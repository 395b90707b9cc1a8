// Stand-in for the platform's MoveMultipleElementsViewDescriptor: the usage view descriptor of a move of several elements into one target.
package com.intellij.refactoring.move;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageViewDescriptor;

public class MoveMultipleElementsViewDescriptor implements UsageViewDescriptor {
  private final PsiElement[] myElements;
  private final String myTargetName;

  public MoveMultipleElementsViewDescriptor(PsiElement[] elementsToMove, String targetName) {
    myElements = elementsToMove;
    myTargetName = targetName;
  }

  @Override
  public PsiElement[] getElements() {
    return myElements;
  }

  @Override
  public String getProcessedElementsHeader() {
    return "Elements to be moved to " + myTargetName;
  }

  @Override
  public String getCodeReferencesText(int usagesCount, int filesCount) {
    return "References in code to elements to be moved (" + usagesCount + " usages in " + filesCount + " files)";
  }
}
