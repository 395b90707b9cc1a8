// Stand-in for the platform's EditorTextField: a one-line text field over a document: the document holds the text,
// a plain Swing text field shows and edits it (there is no editor, so getEditor() gives none).
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.awt.Dimension;

/**
 * The file type is ignored, so the text is never highlighted, unlike the platform's field, which
 * highlights it by file type.
 */
public class EditorTextField extends JPanel {
  private final Document myDocument;
  private final Project myProject;
  private final JTextField myField = new JTextField();
  private boolean mySyncing;

  public EditorTextField() {
    this("");
  }

  public EditorTextField(String text) {
    this(text, null, null);
  }

  public EditorTextField(String text, Project project, FileType fileType) {
    super(new BorderLayout());
    myDocument = new DocumentImpl(text == null ? "" : text);
    myProject = project;
    add(myField, BorderLayout.CENTER);
    myField.setText(myDocument.getText());
    myDocument.addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(DocumentEvent event) {
        if (!mySyncing) sync(() -> myField.setText(myDocument.getText()));
      }
    });
    myField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(javax.swing.event.DocumentEvent e) {
        if (!mySyncing) sync(() -> myDocument.setText(myField.getText()));
      }
    });
  }

  private void sync(Runnable update) {
    mySyncing = true;
    try {
      update.run();
    }
    finally {
      mySyncing = false;
    }
  }

  public Document getDocument() {
    return myDocument;
  }

  public Project getProject() {
    return myProject;
  }

  public String getText() {
    return myDocument.getText();
  }

  public void setText(String text) {
    myDocument.setText(text == null ? "" : text);
  }

  public void addDocumentListener(DocumentListener listener) {
    myDocument.addDocumentListener(listener);
  }

  public void removeDocumentListener(DocumentListener listener) {
    myDocument.removeDocumentListener(listener);
  }

  /** The editor showing the text: none here. */
  public Editor getEditor() {
    return null;
  }

  public void selectAll() {
    myField.selectAll();
  }

  public void setPreferredWidth(int preferredWidth) {
    Dimension size = getPreferredSize();
    setPreferredSize(new Dimension(preferredWidth, size.height));
  }

  /** The component that takes the focus: the text field. */
  public javax.swing.JComponent getFocusTarget() {
    return myField;
  }

  @Override
  public boolean isFocusOwner() {
    return myField.isFocusOwner();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myField.setEnabled(enabled);
  }
}
