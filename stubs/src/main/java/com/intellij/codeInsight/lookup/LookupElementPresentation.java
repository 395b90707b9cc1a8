// Stand-in for the platform's LookupElementPresentation: the texts and icon a lookup list shows for a variant.
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;
import java.awt.Color;

public class LookupElementPresentation {
  private String myItemText;
  private String myTailText;
  private String myTypeText;
  private Icon myIcon;
  private boolean myItemTextBold;
  private boolean myStrikeout;
  private boolean myTailGrayed;
  private Color myItemTextForeground;

  public String getItemText() {
    return myItemText;
  }

  public void setItemText(String text) {
    myItemText = text;
  }

  public String getTailText() {
    return myTailText;
  }

  public void setTailText(String text) {
    // The grayed flag keeps whatever it was set to before here, while the platform's one-argument
    // setter makes the tail plain, not grayed.
    myTailText = text;
  }

  public void setTailText(String text, boolean grayed) {
    myTailText = text;
    myTailGrayed = grayed;
  }

  public String getTypeText() {
    return myTypeText;
  }

  public void setTypeText(String text) {
    myTypeText = text;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  public boolean isItemTextBold() {
    return myItemTextBold;
  }

  public void setItemTextBold(boolean bold) {
    myItemTextBold = bold;
  }

  public boolean isStrikeout() {
    return myStrikeout;
  }

  public void setStrikeout(boolean strikeout) {
    myStrikeout = strikeout;
  }

  public Color getItemTextForeground() {
    return myItemTextForeground;
  }

  public void setItemTextForeground(Color color) {
    myItemTextForeground = color;
  }
}
