// Stand-in for the platform's LookupElementAction: an action beside an item of the completion list, with its icon and
// text; performing it tells the list what to do next (close, refresh the item, or choose an item).
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;

public abstract class LookupElementAction {
  private final Icon myIcon;
  private final String myText;

  protected LookupElementAction(Icon icon, String text) {
    myIcon = icon;
    myText = text;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public String getText() {
    return myText;
  }

  public abstract Result performLookupAction();

  public static class Result {
    public static final Result HIDE_LOOKUP = new Result();
    public static final Result REFRESH_ITEM = new Result();

    /** The list chooses the item, as if it had been picked. */
    public static final class ChooseItem extends Result {
      public final LookupElement item;

      public ChooseItem(LookupElement item) {
        this.item = item;
      }
    }
  }
}
