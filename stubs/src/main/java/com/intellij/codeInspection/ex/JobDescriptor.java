// Stand-in for the platform's JobDescriptor: a named step of a global inspection run and how far it has got.
package com.intellij.codeInspection.ex;

public class JobDescriptor {
  private final String myDisplayName;
  private int myTotalAmount;
  private int myDoneAmount;

  public JobDescriptor(String displayName) {
    myDisplayName = displayName;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public int getTotalAmount() {
    return myTotalAmount;
  }

  public void setTotalAmount(int totalAmount) {
    myTotalAmount = totalAmount;
    myDoneAmount = 0;
  }

  public int getDoneAmount() {
    return myDoneAmount;
  }

  public void setDoneAmount(int doneAmount) {
    myDoneAmount = doneAmount;
  }
}
