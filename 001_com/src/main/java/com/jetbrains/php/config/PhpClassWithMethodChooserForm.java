package com.jetbrains.php.config;

import com.intellij.DynamicBundle;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.indexing.DumbModeAccessType;
import com.intellij.util.textCompletion.TextFieldWithCompletion;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.awt.CardLayout;
import java.awt.Insets;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassWithMethodChooserForm {
  protected JPanel myPanel;
  protected JBLabel myMethodLabelPanel;
  protected JPanel myClassFqnTextFieldWrapperPanel;
  protected JPanel myFunctionTextFieldWrapperPanel;

  public JPanel getPanel() {
    return myPanel;
  }

  protected final TextFieldWithCompletion myMethodTextField;
  protected final TextFieldWithCompletion myClassTextField;

  public PhpClassWithMethodChooserForm(Project project, Disposable parent) {
    $$$setupUI$$$();
    myMethodTextField = createMethodTextField(project, parent);
    myFunctionTextFieldWrapperPanel.add(myMethodTextField);

    myClassTextField = createClassTextField(project, parent);
    myClassFqnTextFieldWrapperPanel.add(myClassTextField);
  }

  public Stream<PhpClass> selectedClasses(PhpIndex phpIndex) {
    return phpIndex
      .getAnyByFQN(getClassFqn()).stream()
      .filter(clazz -> suggestClass(clazz));
  }

  @Nullable
  public ValidationInfo validate(@NotNull PhpIndex phpIndex) {
    ValidationInfo validationInfo;
    validationInfo = validateClassText(phpIndex);
    if (validationInfo != null) return validationInfo;
    validationInfo = validateMethodText(phpIndex);
    if (validationInfo != null) return validationInfo;
    return null;
  }

  @NotNull
  protected TextFieldWithCompletion createClassTextField(Project project, Disposable disposable) {
    final PhpIndex phpIndex = PhpIndex.getInstance(project);
    final TextFieldWithCompletion textField =
      new TextFieldWithCompletion(project, new PhpCompletionUtil.PhpFullyQualifiedNameTextFieldCompletionProvider() {
        @Override
        protected void addCompletionVariants(@NotNull String namespaceName, @NotNull String prefix, @NotNull CompletionResultSet result) {
          suggestClasses(namespaceName, prefix, result, phpIndex);
        }
      }, "", true, true, false);

    PhpCompletionUtil.installAutoCompletionAfterNamespaceSeparator(textField, disposable);
    textField.setText("");
    return textField;
  }

  private void suggestClasses(String namespaceName, String prefix, CompletionResultSet result, PhpIndex phpIndex) {
    final String namespace = PhpLangUtil.toFQN(namespaceName);
    Predicate<PhpClass> filter = clazz -> suggestClass(clazz) &&
                                            (namespaceName.isEmpty() || PhpCompletionUtil.hasNamespace(clazz, namespace))
                                            && !PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\", clazz.getNamespaceName());
    PhpCompletionUtil.addClasses(phpIndex, new CamelHumpMatcher(prefix), filter,
                                 (Consumer<PhpClass>)c -> result.addElement(createLookupElement(c, myClassTextField)));
  }

  @NotNull
  protected TextFieldWithCompletion createMethodTextField(Project project, Disposable disposable) {
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    final TextFieldWithCompletion textField =
      new TextFieldWithCompletion(project, new PhpCompletionUtil.PhpFullyQualifiedNameTextFieldCompletionProvider() {
        @Override
        protected void addCompletionVariants(@NotNull String namespaceName, @NotNull String prefix, @NotNull CompletionResultSet result) {
          final String classFqn = myClassTextField.getText();
          if (classFqn.isEmpty()) return;
          suggestMethodsForSelectedClass(phpIndex, result);
        }
      }, "", true, true, false);
    PhpCompletionUtil.installAutoCompletionAfterNamespaceSeparator(textField, disposable);
    return textField;
  }

  protected boolean suggestClass(@NotNull PhpClass clazz) {
    return true;
  }

  protected boolean suggestFunction(@NotNull Function function) {
    return true;
  }

  public void setClassText(String classText) {
    myClassTextField.setText(classText);
  }

  public void setMethodText(String methodText) {
    myMethodTextField.setText(methodText);
  }

  @NotNull
  public static PhpLookupElement createLookupElement(PhpNamedElement namedElement, TextFieldWithCompletion textField) {
    return new PhpLookupElement(namedElement) {
      @Override
      public void handleInsert(@NotNull InsertionContext context) {
        textField.setText(namedElement.getFQN());
      }
    };
  }

  @NotNull
  public String getClassFqn() {
    return myClassTextField.getText();
  }

  @NotNull
  public String getMethodText() {
    return myMethodTextField.getText();
  }

  protected void suggestMethodsForSelectedClass(PhpIndex phpIndex, @NotNull CompletionResultSet result) {
    PhpClass selectedClass =
      DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode(() -> selectedClasses(phpIndex).findFirst().orElse(null));
    if (selectedClass == null) {
      return;
    }
    for (Method method : selectedClass.getOwnMethods()) {
      if (suggestFunction(method)) {
        result.addElement(new PhpLookupElement(method));
      }
    }
  }

  protected ValidationInfo validateClassText(PhpIndex phpIndex) {
    String classFqn = getClassFqn();
    if (!DumbService.getInstance(myClassTextField.getProject()).isDumb() &&
        !classFqn.isEmpty() &&
        selectedClasses(phpIndex).findAny().isEmpty()) {
      return new ValidationInfo(PhpBundle.message("custom.format.functions.dialog.validation.class.not.found", classFqn), myClassTextField);
    }
    return null;
  }

  @Nullable
  protected ValidationInfo validateMethodText(PhpIndex phpIndex) {
    final String classFqn = getClassFqn();
    final String methodText = getMethodText();
    if (!classFqn.isEmpty() &&
        !DumbService.getInstance(myClassTextField.getProject()).isDumb() &&
        selectedClasses(phpIndex).noneMatch(c -> c.findMethodByName(methodText) != null)) {
      return new ValidationInfo(PhpBundle.message("custom.format.functions.dialog.validation.method.not.found", methodText,
                                                  PhpLangUtil.toShortName(classFqn)), myMethodTextField);
    }
    return null;
  }

  public void setPreferedMethodFieldWidth(int preferedMethodFieldWidth) {
    myMethodTextField.setPreferredWidth(preferedMethodFieldWidth);
  }

  public void setPreferedClassFieldWidth(int preferedClassFieldWidth) {
    myClassTextField.setPreferredWidth(preferedClassFieldWidth);
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection all
   */
  private void $$$setupUI$$$() {
    myPanel = new JPanel();
    myPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    myPanel.add(panel1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null,
                                            0, false));
    final JLabel label1 = new JBLabel();
    label1.setHorizontalAlignment(10);
    loadLabelText(label1, DynamicBundle.getBundle("messages/PhpBundle", PhpClassWithMethodChooserForm.class).getString("label.class.fqn"));
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myClassFqnTextFieldWrapperPanel = new JPanel();
    myClassFqnTextFieldWrapperPanel.setLayout(new CardLayout(0, 0));
    panel1.add(myClassFqnTextFieldWrapperPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                    GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW
                                                                                                     | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                    GridConstraints.SIZEPOLICY_CAN_GROW
                                                                    | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    myPanel.add(panel2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null,
                                            0, false));
    myMethodLabelPanel = new JBLabel();
    loadLabelText(myMethodLabelPanel,
                  DynamicBundle.getBundle("messages/PhpBundle", PhpClassWithMethodChooserForm.class).getString("label.method.name"));
    panel2.add(myMethodLabelPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                       GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null,
                                                       0, false));
    myFunctionTextFieldWrapperPanel = new JPanel();
    myFunctionTextFieldWrapperPanel.setLayout(new CardLayout(0, 0));
    panel2.add(myFunctionTextFieldWrapperPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                    GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW
                                                                                                     | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                    GridConstraints.SIZEPOLICY_CAN_GROW
                                                                    | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    myPanel.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0,
                                             false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }

  @SuppressWarnings("StringBufferField")
  private void loadLabelText(final JLabel label, final String text) {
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
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
