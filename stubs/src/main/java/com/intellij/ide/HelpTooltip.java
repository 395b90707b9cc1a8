// Stand-in for the platform's HelpTooltip: a rich tooltip (title, description, shortcut, link) installed on a
// component; here it becomes the component's tooltip text.
package com.intellij.ide;

import javax.swing.JComponent;
import java.awt.Component;

public class HelpTooltip {
  private static final String KEY = "HelpTooltip";

  private String myTitle;
  private String myShortcut;
  private String myDescription;
  private String myLinkText;

  public HelpTooltip setTitle(String title) {
    myTitle = title;
    return this;
  }

  public HelpTooltip setShortcut(String shortcut) {
    myShortcut = shortcut;
    return this;
  }

  public HelpTooltip setDescription(String description) {
    myDescription = description;
    return this;
  }

  /**
   * This stub drops linkAction, so the link does nothing when clicked; the platform's runs it.
   */
  public HelpTooltip setLink(String linkText, Runnable linkAction) {
    myLinkText = linkText;
    return this;
  }

  /** Shows the tooltip on the component (replacing one installed before). */
  public void installOn(JComponent component) {
    StringBuilder text = new StringBuilder("<html>");
    if (myTitle != null) text.append("<b>").append(myTitle).append("</b>");
    if (myShortcut != null) text.append(" ").append(myShortcut);
    if (myDescription != null) text.append("<br>").append(myDescription);
    if (myLinkText != null) text.append("<br><a href=''>").append(myLinkText).append("</a>");
    component.setToolTipText(text.append("</html>").toString());
    component.putClientProperty(KEY, this);
  }

  /** Removes the help tooltip installed on the component, if any (a tooltip set otherwise stays). */
  public static void dispose(Component component) {
    if (component instanceof JComponent jComponent && jComponent.getClientProperty(KEY) != null) {
      jComponent.putClientProperty(KEY, null);
      jComponent.setToolTipText(null);
    }
  }
}
