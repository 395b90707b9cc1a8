// Stand-in for the platform's TextFieldWithCompletion: a text field whose provider's variants for the text before the
// caret show in a popup list (on Ctrl+Space, or as the user types with auto popup); choosing one replaces the prefix.
package com.intellij.util.textCompletion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.openapi.project.Project;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.EditorTextField;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

public class TextFieldWithCompletion extends EditorTextField {
  private static final int MAX_VARIANTS = 20;
  private final TextCompletionProvider myProvider;
  private final JTextField myField;

  public TextFieldWithCompletion(Project project, TextCompletionProvider provider, String value, boolean oneLineMode,
                                 boolean autoPopup, boolean forceAutoPopup) {
    // oneLineMode and forceAutoPopup have no effect in this stub, unlike the platform's field.
    super(value, project, null);
    myProvider = provider;
    myField = (JTextField)getComponent(0);
    myField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_SPACE && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
          e.consume();
          showVariants();
        }
      }
    });
    if (autoPopup) {
      myField.getDocument().addDocumentListener(new DocumentAdapter() {
        @Override
        protected void textChanged(javax.swing.event.DocumentEvent e) {
          if (myField.isFocusOwner()) SwingUtilities.invokeLater(() -> showVariants());
        }
      });
    }
  }

  private void showVariants() {
    String text = myField.getText();
    int offset = myField.getCaretPosition();
    String prefix = myProvider.getPrefix(text, offset);
    if (prefix == null || !myField.isShowing()) return;
    List<String> variants = new ArrayList<>();
    myProvider.fillCompletionVariants(null, prefix, new CompletionResultSet(new CamelHumpMatcher(prefix), element -> {
      // At most MAX_VARIANTS (20) are kept, in the order the provider adds them; the platform's
      // lookup lists them all.
      if (variants.size() < MAX_VARIANTS) variants.add(element.getLookupString());
    }));
    if (variants.isEmpty()) return;
    JPopupMenu popup = new JPopupMenu();
    popup.setFocusable(false);
    for (String variant : variants) {
      JMenuItem item = new JMenuItem(variant);
      item.addActionListener(e -> {
        myField.setText(text.substring(0, offset - prefix.length()) + variant + text.substring(offset));
        myField.setCaretPosition(offset - prefix.length() + variant.length());
      });
      popup.add(item);
    }
    popup.show(myField, 0, myField.getHeight());
  }
}
