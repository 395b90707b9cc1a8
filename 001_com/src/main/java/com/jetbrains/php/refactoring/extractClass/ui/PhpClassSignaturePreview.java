package com.jetbrains.php.refactoring.extractClass.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

/**
 * A read-only view of the signature of the class that an extract class would make (its name and members).
 */
public class PhpClassSignaturePreview extends JPanel {
  private final JTextArea myText = new JTextArea();

  public PhpClassSignaturePreview(@NotNull String signature, @NotNull Project project, @NotNull FileType fileType) {
    super(new BorderLayout());
    // The text cannot be edited by the user; it changes only through setSignature.
    myText.setEditable(false);
    myText.setText(signature);
    add(new JScrollPane(myText), BorderLayout.CENTER);
  }

  /**
   * Replaces the whole text with the new signature.
   */
  public void setSignature(@NotNull String signature) {
    myText.setText(signature);
  }
}
