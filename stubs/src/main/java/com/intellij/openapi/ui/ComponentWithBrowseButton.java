// Stand-in for the platform's ComponentWithBrowseButton: a component with a "..." button beside it; a browse-folder
// listener on the button lets the user pick a file whose path goes into the component.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel implements Disposable {
  private final Comp myComponent;
  /**
   * The browse button is a plain JButton labelled "..." in this stub, while the platform's is a
   * FixedSizeButton sized to match the component.
   */
  private final JButton myBrowseButton = new JButton("...");

  public ComponentWithBrowseButton(Comp component, ActionListener browseActionListener) {
    super(new BorderLayout());
    myComponent = component;
    add(component, BorderLayout.CENTER);
    add(myBrowseButton, BorderLayout.EAST);
    if (browseActionListener != null) myBrowseButton.addActionListener(browseActionListener);
  }

  public final Comp getChildComponent() {
    return myComponent;
  }

  public JButton getButton() {
    return myBrowseButton;
  }

  public void addActionListener(ActionListener listener) {
    myBrowseButton.addActionListener(listener);
  }

  public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor, TextComponentAccessor<? super Comp> accessor) {
    addActionListener(new BrowseFolderActionListener<>(this, project, descriptor, accessor));
  }

  public void setTextFieldPreferredWidth(int charCount) {
    Dimension size = myComponent.getPreferredSize();
    size.width = myComponent.getFontMetrics(myComponent.getFont()).charWidth('a') * charCount;
    myComponent.setPreferredSize(size);
  }

  /** Holds nothing that needs releasing. */
  @Override
  public void dispose() {
  }

  public void setButtonEnabled(boolean enabled) {
    myBrowseButton.setEnabled(enabled);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myComponent.setEnabled(enabled);
    myBrowseButton.setEnabled(enabled);
  }

  /** Opens a file chooser at the component's path; the chosen file's path goes into the component. */
  public static class BrowseFolderActionListener<T extends JComponent> implements ActionListener {
    private final ComponentWithBrowseButton<T> myTextComponent;
    protected final Project myProject;
    private final FileChooserDescriptor myFileChooserDescriptor;
    private final TextComponentAccessor<? super T> myAccessor;

    public BrowseFolderActionListener(ComponentWithBrowseButton<T> textField, Project project,
                                      FileChooserDescriptor fileChooserDescriptor, TextComponentAccessor<? super T> accessor) {
      myTextComponent = textField;
      myProject = project;
      myFileChooserDescriptor = fileChooserDescriptor;
      myAccessor = accessor;
    }

    protected String getComponentText() {
      return myAccessor.getText(myTextComponent.getChildComponent()).trim();
    }

    protected VirtualFile getInitialFile() {
      String path = getComponentText();
      // A path that does not exist gives null in this stub, while the platform falls back to the
      // nearest parent folder that does exist.
      return path.isEmpty() ? null : LocalFileSystem.getInstance().findFileByPath(path);
    }

    protected String chosenFileToResultingText(VirtualFile chosenFile) {
      // Gives the path with forward slashes in this stub, while the platform gives the file's
      // presentable URL in the system's own separators.
      return chosenFile.getPath();
    }

    protected void onFileChosen(VirtualFile chosenFile) {
      myAccessor.setText(myTextComponent.getChildComponent(), chosenFileToResultingText(chosenFile));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      VirtualFile file = FileChooser.chooseFile(myFileChooserDescriptor, myTextComponent, myProject, getInitialFile());
      if (file != null) onFileChosen(file);
    }
  }
}
