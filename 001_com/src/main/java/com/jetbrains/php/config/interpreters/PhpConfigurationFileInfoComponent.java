package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.ui.components.ActionLink;

import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

public class PhpConfigurationFileInfoComponent extends JPanel {
  private final JLabel myLabel;

  /**
   * Create component with provided label and icon
   *
   * @param text should not be null, for the empy string use {@code ""}
   */
  public PhpConfigurationFileInfoComponent(@NlsContexts.Label @NotNull String text, @NotNull Icon icon) {
    super();
    // Left-aligned with no horizontal gap and a 5px vertical gap.
    setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
    myLabel = new JLabel(text);
    myLabel.setIcon(icon);
    add(myLabel);
  }

  /**
   * Init links.
   *
   * @param action   - action added to label
   * @param filePath - abs path to the configuration file
   */
  public void init(@NotNull PhpConfigurationFileAction action, @NotNull String filePath) {
    // Each call adds one more link, so calling init twice shows two links. The link passes
    // filePath to the action when clicked.
    ActionLink linkLabel = new ActionLink(action.getText(), e -> action.run(filePath));
    // There is no layout gap, so the left inset of 5 keeps the link apart from the label.
    linkLabel.setBorder(new EmptyBorder(0, 5, 5, 5));
    add(linkLabel);
  }

  @SuppressWarnings("SameParameterValue")
  protected JLabel getLabel() {
    return myLabel;
  }

  public void setText(@NlsContexts.Label String text) {
    myLabel.setText(text);
  }

  public String getText() {
    return myLabel.getText();
  }
}
