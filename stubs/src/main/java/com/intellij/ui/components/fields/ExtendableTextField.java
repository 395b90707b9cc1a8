// Stand-in for the platform's ExtendableTextField: a text field that keeps its extensions (icon buttons) in the order added.
package com.intellij.ui.components.fields;

import javax.swing.JTextField;
import java.util.ArrayList;
import java.util.List;

public class ExtendableTextField extends JTextField implements ExtendableTextComponent {
  private final List<Extension> myExtensions = new ArrayList<>();

  @Override
  public void addExtension(Extension extension) {
    // Only stored; this stub draws no icons.
    myExtensions.add(extension);
  }

  public List<Extension> getExtensions() {
    return List.copyOf(myExtensions);
  }
}
