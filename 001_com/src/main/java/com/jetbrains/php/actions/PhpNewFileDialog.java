/*
 * Dialog that asks for a file name and a PHP file extension, and supplies them as template data
 * for a new file, together with the "PHP File" template and default properties. The constructor
 * builds the panel and fills the extension box from the registered extensions. It preselects the
 * extension last used in the project, then calls init, which connects speed search and the name
 * field's Up/Down keys to the extension box. doValidate checks the combined path against the
 * target directory. doOKAction stores the chosen extension in the project's template settings, so
 * the next dialog opens with it.
 */
package com.jetbrains.php.actions;

import com.intellij.DynamicBundle;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.EditorTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.actions.statistics.PhpNewClassUsageLogger;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import com.jetbrains.php.templates.PhpFileTemplateUtil;
import com.jetbrains.php.templates.PhpTemplatesSettings;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

public class PhpNewFileDialog extends DialogWrapper implements PhpCreateFileFromTemplateDataProvider {
  /**
   * Width of the name field in characters; createCenterPanel turns it into pixels.
   */
  private static final int INIT_FILE_NAME_LENGTH = 30;

  private JPanel myMainPanel;
  protected JComboBox myExtensionComboBox;
  private JLabel myExtensionUpDownHint;
  private EditorTextField myFileNameField;

  private final @NotNull Project myProject;
  protected final @NotNull PsiDirectory myDirectory;

  public PhpNewFileDialog(@NotNull final Project project, @NotNull final PsiDirectory directory) {
    super(project);
    myProject = project;
    myDirectory = directory;

    // Must run first, because it creates the components that the following lines and init use.
    $$$setupUI$$$();

    final String[] registeredExtensions = PhpFileTemplateUtil.getRegisteredPhpFileExtensions();
    myExtensionComboBox.setModel(new DefaultComboBoxModel<>(registeredExtensions));

    // indexOf gives -1 when the remembered extension is not among the registered ones, and the
    // first entry is selected instead.
    final int indexOfLast = ArrayUtil.indexOf(registeredExtensions, PhpTemplatesSettings.getInstance(project).NEW_PHP_FILE_LAST_EXTENSION);
    if (indexOfLast > -1) {
      myExtensionComboBox.setSelectedIndex(indexOfLast);
    }
    else {
      myExtensionComboBox.setSelectedIndex(0);
    }

    myExtensionUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myExtensionUpDownHint.setToolTipText(PhpBundle.message("actions.new.php.base.arrows.extension.tooltip"));

    // Called after all fields are set, because the overridden init uses the combo box and the name
    // field.
    init();
  }

  @Override
  protected void init() {
    setTitle(PhpBundle.message("actions.new.php.file.dialog.title"));

    final ComboboxSpeedSearch speedSearch = new ComboboxSpeedSearch(myExtensionComboBox, null) {
      @Override
      protected String getElementText(Object element) {
        // The model holds only the extension strings, so the item itself is the text to search.
        return (String)element;
      }
    };
    speedSearch.setupListeners();

    final KeyboardShortcut up = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
    final KeyboardShortcut down = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);
    final AnAction arrowAction = getCbArrowAction(myExtensionComboBox);
    // The shortcut is bound to the name field, so arrow keys pressed while typing the name change
    // the extension without moving focus.
    arrowAction.registerCustomShortcutSet(new CustomShortcutSet(new Shortcut[]{up, down}), myFileNameField);

    super.init();
  }

  /**
   * Moves the combo box selection one step per Up or Down key; other keys give delta 0 and
   * reselect the current item. Past either end the selection stays put unless cycle scrolling is
   * on, and then it wraps: with 3 items, Down on index 2 gives 3 and (3 + 3) % 3 = 0, while Up on
   * index 0 gives -1 and (-1 + 3) % 3 = 2.
   */
  public static @NotNull AnAction getCbArrowAction(JComboBox comboBox) {
    return new AnAction() {
      @Override
      public void actionPerformed(@NotNull final AnActionEvent e) {
        // Events that do not come from a key, such as mouse events, change nothing.
        if (e.getInputEvent() instanceof KeyEvent) {
          final int keyCode = ((KeyEvent)e.getInputEvent()).getKeyCode();
          final int delta = keyCode == KeyEvent.VK_DOWN ? 1 : keyCode == KeyEvent.VK_UP ? -1 : 0;
          final int size = comboBox.getModel().getSize();
          int nextIndex = comboBox.getSelectedIndex() + delta;
          if (nextIndex < 0 || nextIndex >= size) {
            if (!UISettings.getInstance().getCycleScrolling()) return;
            nextIndex = (nextIndex + size) % size;
          }
          comboBox.setSelectedIndex(nextIndex);
        }
      }
    };
  }

  @Override
  protected String getDimensionServiceKey() {
    // Key under which DialogWrapper remembers the dialog's size and position between openings.
    return "NewPhpFileDialog";
  }

  @Override
  protected ValidationInfo doValidate() {
    // A null result means the path is accepted; otherwise the message is shown against the name
    // field.
    final String err = PhpNewBaseAction.isValidFilePath(getFilePath(), myDirectory);
    if (err != null) {
      return new ValidationInfo(err, myFileNameField);
    }
    return null;
  }

  @Override
  protected void doOKAction() {
    final String extension = getExtension();
    final PhpTemplatesSettings templatesSettings = PhpTemplatesSettings.getInstance(myProject);
    // Saved before super.doOKAction closes the dialog; the constructor reads this value to
    // preselect the extension next time.
    templatesSettings.NEW_PHP_FILE_LAST_EXTENSION = extension;

    super.doOKAction();

    // Logged only after the dialog has closed with OK; a cancelled dialog never reaches this
    // method.
    PhpNewClassUsageLogger.logNewFile(myProject, extension);
  }

  @Override
  protected JComponent createCenterPanel() {
    final Font font = myFileNameField.getFont();
    if (font != null) {
      final FontMetrics fontMetrics = myFileNameField.getFontMetrics(font);
      // Width of 'a' times 30; with a 7-pixel 'a' the field asks for 210 pixels. With no font set,
      // the field's default width is kept.
      final int preferredWidth = fontMetrics.charWidth('a') * INIT_FILE_NAME_LENGTH;
      myFileNameField.setPreferredWidth(preferredWidth);
    }

    return myMainPanel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myFileNameField;
  }

  @Override
  public @NotNull String getFilePath() {
    final String chosenExtension = getExtension();
    final String filename = getFileName();

    final String extension = PhpNameUtil.getExtension(filename);
    // A name that already carries the chosen extension is returned as typed; any other name is
    // combined with the chosen extension by getFullFileName.
    if (chosenExtension.equals(extension)) {
      return filename;
    }

    return PhpNameUtil.getFullFileName(filename, chosenExtension);
  }

  @Override
  public @NotNull PsiDirectory getBaseDirectory() {
    return myDirectory;
  }

  @Override
  public @NotNull String getTemplateName() {
    return "PHP File";
  }

  @Override
  public @NotNull Properties getProperties(@NotNull PsiDirectory directory) {
    // The directory argument is not used; only the default properties of FileTemplateManager are
    // returned.
    return FileTemplateManager.getInstance(myProject).getDefaultProperties();
  }

  private @NotNull String getFileName() {
    // Trimmed, so spaces around the typed text do not become part of the file name or its
    // extension check.
    return myFileNameField.getText().trim();
  }

  private @NotNull String getExtension() {
    // The model is filled only with String values in the constructor, which is what this cast
    // relies on.
    return (String)myExtensionComboBox.getSelectedItem();
  }

  /**
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    // Lays out a 3×3 grid. Row 0 holds the name label, the name field and the arrow hint. Row 1
    // holds the extension label and the extension box across two columns. Row 2 holds a spacer
    // that takes the spare vertical space.
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JLabel label1 = new JLabel();
    this.$$$loadLabelText$$$(label1, DynamicBundle.getBundle("messages/PhpBundle", PhpNewFileDialog.class).getString("actions.new.php.base.dialog.label.file.name"));
    myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myExtensionComboBox = new JComboBox();
    myMainPanel.add(myExtensionComboBox, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JLabel label2 = new JLabel();
    this.$$$loadLabelText$$$(label2, DynamicBundle.getBundle("messages/PhpBundle", PhpNewFileDialog.class).getString("actions.new.php.base.dialog.label.extension"));
    myMainPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myExtensionUpDownHint = new JLabel();
    myExtensionUpDownHint.setText("");
    myMainPanel.add(myExtensionUpDownHint, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myFileNameField = new EditorTextField();
    myMainPanel.add(myFileNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    // Lets the extension label's mnemonic move focus to the combo box.
    label2.setLabelFor(myExtensionComboBox);
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    // Removes '&' markers from the text and uses the character after the first single '&' as the
    // mnemonic; '&&' gives a literal '&', and a trailing '&' is dropped. For "File &name" the
    // label shows "File name" with mnemonic 'n' at index 5.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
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
  public JComponent $$$getRootComponent$$$() { return myMainPanel; }
}
