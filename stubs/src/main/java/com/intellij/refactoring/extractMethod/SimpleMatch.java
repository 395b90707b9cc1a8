// Stand-in for the platform's SimpleMatch: a duplicate of extracted code, the range it spans and the names it uses in
// place of the extracted code's input variables and output variable.
package com.intellij.refactoring.extractMethod;

import com.intellij.psi.PsiElement;

import java.util.HashMap;
import java.util.Map;

public class SimpleMatch {
  private final PsiElement myStartElement;
  private final PsiElement myEndElement;
  private final Map<String, String> myChangedParameters = new HashMap<>();
  private String myChangedOutput;

  public SimpleMatch(PsiElement start, PsiElement end) {
    myStartElement = start;
    myEndElement = end;
  }

  public PsiElement getStartElement() {
    return myStartElement;
  }

  public PsiElement getEndElement() {
    return myEndElement;
  }

  /** Input variable of the extracted code -> what the duplicate has in its place (only where they differ). */
  public Map<String, String> getChangedParameters() {
    return myChangedParameters;
  }

  /** The duplicate's name for the output variable, when it differs; else null. */
  public String getChangedOutput() {
    return myChangedOutput;
  }

  void setChangedOutput(String changedOutput) {
    myChangedOutput = changedOutput;
  }
}
