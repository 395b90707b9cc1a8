// Stand-in for the platform's BaseIntentionAction: an intention whose text can be set while checking availability.
package com.intellij.codeInsight.intention;

public abstract class BaseIntentionAction implements IntentionAction {
  private String myText = "";

  @Override
  public String getText() {
    return myText;
  }

  protected void setText(String text) {
    myText = text;
  }

  @Override
  public String toString() {
    return getText();
  }
}
