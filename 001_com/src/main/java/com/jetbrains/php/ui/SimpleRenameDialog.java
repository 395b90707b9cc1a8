/*
 * Base rename dialog with a single text field for the new name; it schedules revalidation whenever
 * the text changes. The constructor creates the field and its listener before calling init. The
 * overridden init sets the title and attaches the listener, and dispose detaches it again. getName
 * exposes the trimmed text.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.ui.DocumentAdapter;
import com.intellij.util.ui.JBUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleRenameDialog extends DialogWrapperWithValidation {
  
  protected final JTextField myNameField;
  protected final DocumentListener myNameFieldListener;
  
  @NlsContexts.DialogTitle
  protected final String myTitle;

  protected SimpleRenameDialog(@NotNull Project project, @NlsContexts.DialogTitle @NotNull String title, @Nullable @Nls String initialName) {
    super(project);
    myNameField = new JTextField(initialName);
    myNameFieldListener = new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull final DocumentEvent e) {
        scheduleValidation();
      }
    };
    myTitle = title;
    // Must run after the fields are assigned, because the overridden init reads myTitle and
    // myNameFieldListener.
    init();
  }

  @Override
  protected void init() {
    super.init();
    setTitle(myTitle);
    // Attached here and removed in dispose, so the listener stays attached only while the dialog
    // is alive.
    myNameField.getDocument().addDocumentListener(myNameFieldListener);
  }

  @Override
  protected void dispose() {
    myNameField.getDocument().removeDocumentListener(myNameFieldListener);
    super.dispose();
  }

  /**
   * Places only the name field, in a single grid cell; a horizontal weight of 1 lets the field
   * stretch with the dialog's width.
   */
  protected JComponent createNorthPanel() {
    final JPanel panel = new JPanel(new GridBagLayout());
    final GridBagConstraints gbConstraints = new GridBagConstraints();

    gbConstraints.insets = JBUI.insets(4);
    gbConstraints.anchor = GridBagConstraints.WEST;
    gbConstraints.fill = GridBagConstraints.BOTH;

    gbConstraints.gridwidth = 1;
    gbConstraints.gridheight = 1;
    gbConstraints.weightx = 0;
    gbConstraints.weighty = 0;
    gbConstraints.weightx = 1;
    gbConstraints.gridx = 1;
    gbConstraints.gridy = 1;
    panel.add(myNameField, gbConstraints);

    return panel;
  }

  @Override
  protected JComponent createCenterPanel() {
    // Returning null leaves the north panel as the dialog's only content.
    return null;
  }
  
  /**
   * The name field receives focus when the dialog opens.
   */
  public JComponent getPreferredFocusedComponent() {
    return myNameField;
  }
  
  @Override
  protected int getValidationDelay() {
    // Validation runs 100 ms after it is scheduled.
    return 100;
  }

  @NotNull
  public String getName() {
    // Surrounding whitespace is dropped, so "  foo " gives "foo" and a whitespace-only entry gives
    // "".
    return myNameField.getText().trim();
  }
}
