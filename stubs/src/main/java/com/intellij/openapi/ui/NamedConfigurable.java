// Stand-in for the platform's NamedConfigurable: the settings of one named item of a master-details editor: a name
// field (when the name may be edited) above the item's own options panel.
package com.intellij.openapi.ui;

import com.intellij.openapi.options.Configurable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

/**
 * Builds its panel once and keeps it; unlike the platform, it shows no banner slogan and applies
 * an edited name only when Enter is pressed in the field.
 */
public abstract class NamedConfigurable<T> implements Configurable {
  private final boolean myNameEditable;
  private final Runnable myUpdateTree;
  private JPanel myPanel;
  private JTextField myNameField;

  protected NamedConfigurable() {
    this(false, null);
  }

  protected NamedConfigurable(boolean isNameEditable, Runnable updateTree) {
    myNameEditable = isNameEditable;
    myUpdateTree = updateTree;
  }

  public abstract void setDisplayName(String name);

  public abstract T getEditableObject();

  public abstract String getBannerSlogan();

  public abstract JComponent createOptionsPanel();

  public Icon getIcon(boolean expanded) {
    return null;
  }

  protected JComponent createTopRightComponent() {
    return null;
  }

  @Override
  public JComponent createComponent() {
    if (myPanel == null) {
      myPanel = new JPanel(new BorderLayout());
      JPanel top = new JPanel(new BorderLayout());
      if (myNameEditable) {
        myNameField = new JTextField(getDisplayName());
        myNameField.addActionListener(e -> {
          setDisplayName(myNameField.getText());
          if (myUpdateTree != null) myUpdateTree.run();
        });
        top.add(myNameField, BorderLayout.CENTER);
      }
      JComponent topRight = createTopRightComponent();
      if (topRight != null) top.add(topRight, BorderLayout.EAST);
      myPanel.add(top, BorderLayout.NORTH);
      JComponent options = createOptionsPanel();
      if (options != null) myPanel.add(options, BorderLayout.CENTER);
    }
    return myPanel;
  }
}
