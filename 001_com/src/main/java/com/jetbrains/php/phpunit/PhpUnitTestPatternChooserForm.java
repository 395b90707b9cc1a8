/*
 * Builds a panel for choosing a PHPUnit test class, an optional method and a data set name. It
 * wraps a class-with-method chooser whose suggestions are narrowed to test classes and test
 * methods. It adds a data set row that is visible only while the method text is not blank, and
 * getDataSet returns null while that row is hidden. Validation always checks the class text and
 * checks the method text only when a method is entered. The generated setup method must run before
 * the chooser is created, because the constructor and the method-field listener use the data set
 * fields it creates.
 */
package com.jetbrains.php.phpunit;

import com.intellij.DynamicBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.indexing.DumbModeAccessType;
import com.intellij.util.textCompletion.TextFieldWithCompletion;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpClassWithMethodChooserForm;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitTestPatternChooserForm {
  /**
   * Wrapped chooser that holds the class and method text; getters and setters here delegate to it.
   */
  private final PhpClassWithMethodChooserForm myForm;
  private JPanel myPanel;
  private JPanel myClassWithMethodPanel;
  private JBTextField myDataSetTextField;
  private JBLabel myDataSetLabel;

  public PhpUnitTestPatternChooserForm(Project project, Disposable disposable) {
    // Must come first, because the fields used below and by the listener are only assigned here.
    $$$setupUI$$$();
    myForm = new PhpClassWithMethodChooserForm(project, disposable) {
      @Override
      protected boolean suggestClass(@NotNull PhpClass clazz) {
        return PhpUnitUtil.isTestClass(clazz);
      }

      @Override
      protected boolean suggestFunction(@NotNull Function function) {
        return function instanceof Method && PhpUnitUtil.isTestMethod((Method)function);
      }

      @Override
      protected @NotNull TextFieldWithCompletion createMethodTextField(Project project, Disposable disposable) {
        final TextFieldWithCompletion field = super.createMethodTextField(project, disposable);
        field.addDocumentListener(new DocumentListener() {
          @Override
          public void documentChanged(@NotNull DocumentEvent event) {
            // Text made only of whitespace counts as no method, so the data set row stays hidden.
            final boolean methodEmpty = StringUtil.isEmptyOrSpaces(field.getText());
            myDataSetLabel.setVisible(!methodEmpty);
            myDataSetTextField.setVisible(!methodEmpty);
          }
        });
        field.setPreferredSize(new Dimension(200, field.getHeight()));
        return field;
      }

      @Override
      public @Nullable ValidationInfo validate(@NotNull PhpIndex index) {
        ValidationInfo info = validateClassText(index);
        if (info != null) {
          return info;
        }

        // The method text is read through the outer getter, which returns the wrapped form's
        // method text.
        if (!StringUtil.isEmptyOrSpaces(PhpUnitTestPatternChooserForm.this.getMethodName())) {
          info = validateMethodText(index);
          if (info != null) {
            return info;
          }
        }
        return null;
      }
    };
    // The row starts hidden; the document listener shows it once the method text is not blank.
    myDataSetLabel.setVisible(false);
    myDataSetTextField.setVisible(false);
    myClassWithMethodPanel.add(myForm.getPanel());
  }

  @Nullable
  public String getDataSet() {
    // Visibility acts as the flag: with no method chosen, any leftover data set text is ignored.
    return myDataSetTextField.isVisible() ? myDataSetTextField.getText() : null;
  }

  public JPanel getPanel() {
    return myPanel;
  }

  public ValidationInfo validate(final PhpIndex index) {
    return myForm.validate(index);
  }

  public @Nullable PhpClass getSelectedClass(final PhpIndex index) {
    // Lets the selected-class lookup run during indexing, limited to reliable data, and takes the
    // first match or null.
    return DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode(() -> myForm.selectedClasses(index).findFirst().orElse(null));
  }

  @SuppressWarnings("UnusedDeclaration")
  public String getMethodName() {
    return myForm.getMethodText();
  }


  public void setClassFqn(String fqn) {
    myForm.setClassText(fqn);
  }

  public void setMethodName(String name) {
    myForm.setMethodText(name);
  }

  /**
   * Sets only the text and leaves visibility alone, so getDataSet still returns null unless method
   * text is present.
   */
  public void setDataSet(String dataSet) {
    myDataSetTextField.setText(dataSet);
  }


    private void $$$setupUI$$$() {
        myPanel = new JPanel();
        // Three rows: the chooser panel, the data set row, and a spacer.
        myPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        myClassWithMethodPanel = new JPanel();
        myClassWithMethodPanel.setLayout(new BorderLayout(0, 0));
        myPanel.add(myClassWithMethodPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        // One row with two columns, the label on the left and the text field on the right.
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        myPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        myDataSetLabel = new JBLabel();
        this.$$$loadLabelText$$$(myDataSetLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpUnitTestPatternChooserForm.class).getString("phpunit.label.data.set"));
        panel1.add(myDataSetLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        myDataSetTextField = new JBTextField();
        myDataSetTextField.setText("");
        panel1.add(myDataSetTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        // The spacer in the last row takes the spare vertical space and keeps the two rows above
        // at the top.
        myPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadLabelText$$$(JLabel component, String text) {
        // An ampersand marks the next character as the mnemonic, and a doubled ampersand gives a
        // literal one. Example: for Data &set the text becomes Data set and the mnemonic is s at
        // index 5. Only the first mnemonic counts.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                // An ampersand at the end of the text has no character after it, so it is dropped.
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same root panel as getPanel.
        return myPanel;
    }
}
