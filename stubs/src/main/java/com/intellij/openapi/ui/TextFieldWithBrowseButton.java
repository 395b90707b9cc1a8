// Stand-in for the platform's TextFieldWithBrowseButton: a text field with a "..." button that picks a path.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import javax.swing.JTextField;
import java.awt.event.ActionListener;

public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
  public TextFieldWithBrowseButton() {
    this(new JTextField());
  }

  public TextFieldWithBrowseButton(JTextField field) {
    this(field, null);
  }

  public TextFieldWithBrowseButton(JTextField field, ActionListener browseActionListener) {
    super(field, browseActionListener);
  }

  public JTextField getTextField() {
    return getChildComponent();
  }

  public String getText() {
    return getTextField().getText();
  }

  public void setText(String text) {
    getTextField().setText(text);
  }

  public void setEditable(boolean editable) {
    getTextField().setEditable(editable);
  }

  public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor) {
    addBrowseFolderListener(project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
  }

  public void addBrowseFolderListener(TextBrowseFolderListener listener) {
    listener.setOwnerComponent(this);
    addActionListener(listener);
  }

  /** The icon of the browse button. */
  protected javax.swing.Icon getDefaultIcon() {
    return getButton().getIcon();
  }

  /** The icon of the browse button under the mouse. */
  protected javax.swing.Icon getHoveredIcon() {
    return getDefaultIcon();
  }

  /** A field whose text is not completed as a path (e.g. a URL). */
  public static class NoPathCompletion extends TextFieldWithBrowseButton {
    public NoPathCompletion() {
      super();
      // Only sets the icons again; this stub's field has no path completion to leave out.
      getButton().setIcon(getDefaultIcon());
      getButton().setRolloverIcon(getHoveredIcon());
    }
  }
}
