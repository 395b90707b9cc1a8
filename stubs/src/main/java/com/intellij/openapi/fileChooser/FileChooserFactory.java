// Stand-in for the platform's FileChooserFactory: path completion in text fields; the stand-in offers no completion
// lists, so a field stays a plain text field.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.Disposable;

import javax.swing.JTextField;

public class FileChooserFactory {
  private static final FileChooserFactory INSTANCE = new FileChooserFactory();

  public static FileChooserFactory getInstance() {
    return INSTANCE;
  }

  public void installFileCompletion(JTextField field, FileChooserDescriptor descriptor, boolean showHidden, Disposable parent) {
  }
}
