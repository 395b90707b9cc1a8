// Stand-in for the platform's ComponentPopupBuilder: builds a popup around a component with a title, a minimum size
// and a button that hides it.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.util.MinimizeButton;
import com.intellij.ui.popup.AbstractPopup;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Dimension;

public class ComponentPopupBuilder {
  private final JComponent myContent;
  private String myTitle;
  private Dimension myMinSize;
  private MinimizeButton myCancelButton;

  public ComponentPopupBuilder(JComponent content, JComponent preferredFocusedComponent) {
    // The focus component is ignored here; the platform's popup gives it focus when shown.
    myContent = content;
  }

  public ComponentPopupBuilder setTitle(String title) {
    myTitle = title;
    return this;
  }

  /** The popup may be moved: a popup menu stays where it is shown. */
  public ComponentPopupBuilder setMovable(boolean movable) {
    return this;
  }

  public ComponentPopupBuilder setResizable(boolean resizable) {
    return this;
  }

  /** The popup's size is remembered under the key: nothing is remembered here. */
  public ComponentPopupBuilder setDimensionServiceKey(Project project, String key, boolean useForXYLocation) {
    return this;
  }

  public ComponentPopupBuilder setMinSize(Dimension minSize) {
    myMinSize = minSize;
    return this;
  }

  public ComponentPopupBuilder setCancelButton(MinimizeButton button) {
    myCancelButton = button;
    return this;
  }

  public JBPopup createPopup() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(myContent, BorderLayout.CENTER);
    if (myMinSize != null) panel.setMinimumSize(myMinSize);
    JButton hide = myCancelButton == null ? null : new JButton("_");
    if (hide != null) {
      hide.setToolTipText(myCancelButton.getTooltip());
      panel.add(hide, BorderLayout.NORTH);
    }
    AbstractPopup popup = new AbstractPopup(panel, myTitle);
    if (hide != null) hide.addActionListener(e -> popup.cancel());
    return popup;
  }
}
