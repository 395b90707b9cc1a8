/*
 * Dialog for extracting an interface from a PHP class. It gathers the interface name, the
 * namespace and directory from a PSR namespace panel, the members to extract, whether to replace
 * class references, and how PHPDoc is handled. From these it builds a
 * PhpExtractInterfaceProcessor. findValidationError holds the checks shared by doValidate and
 * doAction. doValidate adds an index lookup for an existing class and a check that every selected
 * member is public. The UI fields are assigned while init() builds the center panel from the
 * constructor.
 */
package com.jetbrains.php.refactoring.extract.extractInterface;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.PhpDependencyMemberInfoModel;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionPanel;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.ui.PhpPsrNamespacePanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractInterfaceDialog extends RefactoringDialog {
  private static final String HELP_ID = "refactoring.extractInterface";
  /**
   * Key under which the dialog's size and position are remembered between openings.
   */
  private static final String DIMENSION_SERVICE_KEY = "#com.jetbrains.php.refactoring.extract.interface.PhpExtractInterfaceDialog#";
  /**
   * Set by createInterfacePanel during init(); until then it and the other UI fields are null.
   */
  private JTextField myInterfaceTextField;
  private NonFocusableCheckBox myReplaceClassReference;
  private final PhpPsrNamespacePanel myDirectoryChoosePanel;
  /**
   * Created in createCenterPanel; getSelectedMemberInfos dereferences it, so that method must not
   * run before init().
   */
  protected MemberInfoModel<PhpClassMember, PhpMemberInfo> myMemberInfoModel;
  private final PhpClass myClass;
  protected List<PhpMemberInfo> myMemberInfos;
  private JRadioButton myDoNothingButton;
  private JRadioButton myMoveButton;

  public PhpExtractInterfaceDialog(@NotNull Project project, @NotNull PhpClass clazz, List<PhpMemberInfo> memberInfos) {
    super(project, false);
    myClass = clazz;
    myMemberInfos = memberInfos;
    // Starts from the class's own namespace and file, and is disposed together with the dialog
    // through its disposable.
    myDirectoryChoosePanel = new PhpPsrNamespacePanel(myProject, myClass.getNamespaceName(), myClass.getContainingFile(), JBUI.insets(2));
    Disposer.register(getDisposable(), myDirectoryChoosePanel);

    setTitle(PhpBundle.message("refactoring.extract.interface.title", myClass.getName()));
    // init() must come after the namespace panel exists, because createInterfacePanel adds that
    // panel to the layout.
    init();
  }

  private static @NotNull String generateDefaultInterfaceName(@NotNull String className) {
    // Returns the class name unchanged, so in the class's own namespace the default is rejected.
    // For example, class Foo in App gives App\Foo, which equals the class FQN, until the user
    // edits the name or the namespace.
    return className;
  }

  protected void doAction() {
    String namespaceName = myDirectoryChoosePanel.getNamespaceName();

    // Only the shared checks are repeated here; the existing-class lookup and the public-modifier
    // check in doValidate are not re-run.
    ValidationInfo error = findValidationError();
    if (error != null) {
      showErrorMessage(error.message);
      return;
    }

    try {
      String interfaceName = myInterfaceTextField.getText();

      // The file is named after the interface, with the PHP file type's default extension
      // appended.
      String fileName = interfaceName + "." + PhpFileType.INSTANCE.getDefaultExtension();
      PhpFileCreationInfo newFileConfiguration =
        PhpFileCreationInfo.generateConfiguration(myProject, myDirectoryChoosePanel.getSelectedDirectory(), fileName);

      boolean replaceClassReferences = myReplaceClassReference.isSelected();
      PhpExtractInterfaceProcessor.PhpDocRefactoringType docRefactoringType = getPhpDocRefactoringType();
      PhpExtractInterfaceProcessor processor = new PhpExtractInterfaceProcessor(myProject, myClass, interfaceName,
                                                                                namespaceName,
                                                                                newFileConfiguration, getSelectedMemberInfos(),
                                                                                docRefactoringType,
                                                                                replaceClassReferences);

      // With reference replacement on, the processor is asked to show its results as a preview
      // before applying them.
      if (replaceClassReferences) {
        setPreviewResults(true);
      }

      invokeRefactoring(processor);
    }
    catch (PhpFilePathValidationException e) {
      showErrorMessage(e.getMessage());
    }
  }

  /**
   * The three buttons share one ButtonGroup with Copy selected first, so COPY is returned when
   * neither of the other two is selected.
   */
  private PhpExtractInterfaceProcessor.PhpDocRefactoringType getPhpDocRefactoringType() {
    if (myDoNothingButton.isSelected()) {
      return PhpExtractInterfaceProcessor.PhpDocRefactoringType.DO_NOTHING;
    }
    if (myMoveButton.isSelected()) {
      return PhpExtractInterfaceProcessor.PhpDocRefactoringType.MOVE;
    }
    return PhpExtractInterfaceProcessor.PhpDocRefactoringType.COPY;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    ValidationInfo error = findValidationError();
    if (error != null) {
      return error;
    }

    // check if interface exists
    String interfaceName = myInterfaceTextField.getText();
    String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    // Joins namespace and name with a backslash and passes the result to toFQN, the same way
    // findValidationError builds it.
    String newInterfaceFqn = PhpLangUtil.toFQN(namespaceName + "\\" + interfaceName);
    Collection<PhpClass> classes = PhpIndex.getInstance(myProject).getAnyByFQN(newInterfaceFqn);
    // A hit blocks OK, and the message names the file of the first class found.
    if (!classes.isEmpty()) {
      PhpClass anyClass = classes.iterator().next();
      String fileName = anyClass.getContainingFile().getName();
      String message = PhpBundle.message("validation.class.already.exists", fileName);
      return new ValidationInfo(message, myInterfaceTextField);
    }

    // check modifiers of members to extract
    // in interface all of them should be public
    for (PhpMemberInfo memberInfo : getSelectedMemberInfos()) {
      PhpClassMember member = memberInfo.getMember();
      PhpModifier modifier = member.getModifier();
      if (!modifier.isPublic()) {
        return new ValidationInfo(PhpBundle.message("refactoring.extract.interface.validation.members.modifier"));
      }
    }

    // The base validation runs only after every PHP-specific check has passed.
    return super.doValidate();
  }

  private ValidationInfo findValidationError() {
    // check name is correct
    String interfaceName = myInterfaceTextField.getText();
    // An invalid identifier is reported first, before any name is built from it.
    if (!PhpNameUtil.isValidClassName(interfaceName)) {
      return new ValidationInfo(PhpBundle.message("validation.class.not.valid.name", interfaceName), myInterfaceTextField);
    }

    // check if interface == class
    String namespaceName = myDirectoryChoosePanel.getNamespaceName();
    String newInterfaceFqn = PhpLangUtil.toFQN(namespaceName + "\\" + interfaceName);
    // Reusing the source class's own fully qualified name is reported as an existing class in the
    // source file.
    if (PhpLangUtil.equalsClassNames(myClass.getFQN(), newInterfaceFqn)) {
      String fileName = myClass.getContainingFile().getName();
      String message = PhpBundle.message("validation.class.already.exists", fileName);
      return new ValidationInfo(message, myInterfaceTextField);
    }
    // When the name passes, the namespace panel's own check decides; null means no error.
    return myDirectoryChoosePanel.getValidationInfo();
  }

  @Override
  protected boolean postponeValidation() {
    // False makes validation run while the user edits the fields, not only after OK is pressed.
    return false;
  }

  private void showErrorMessage(@NlsContexts.DialogMessage @NotNull String message) {
    CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    String className = myClass.getName();

    JPanel panel = new JPanel(new BorderLayout());
    JPanel interfacePanel = createInterfacePanel(className);
    panel.add(interfacePanel, BorderLayout.CENTER);
    JPanel south = new JPanel(new BorderLayout());

    PhpMemberSelectionPanel memberSelectionPanel = new PhpMemberSelectionPanel(
      PhpBundle.message("refactoring.extract.interface.members.title"), myMemberInfos, null);

    // The dependency model gets the initial member list before it is attached to the table, so
    // enabled states are known up front. As a listener it then tracks later checkbox changes.
    myMemberInfoModel = new PhpDependencyMemberInfoModel(myClass);
    myMemberInfoModel.memberInfoChanged(new MemberInfoChange<>(myMemberInfos));
    memberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
    memberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);

    south.add(memberSelectionPanel, BorderLayout.WEST);

    JPanel phpDocPanel = createPhpDocPanel();
    south.add(phpDocPanel, BorderLayout.EAST);

    panel.add(south, BorderLayout.SOUTH);

    return panel;
  }

  private @NotNull JPanel createPhpDocPanel() {
    myDoNothingButton = new JRadioButton(PhpBundle.message("refactoring.extract.interface.phpdoc.do.nothing"));
    myMoveButton = new JRadioButton(PhpBundle.message("refactoring.extract.interface.phpdoc.move"));
    // Copy starts selected, which makes COPY the default PHPDoc handling.
    JRadioButton copyButton = new JRadioButton(PhpBundle.message("refactoring.extract.interface.phpdoc.copy"), true);

    ButtonGroup phpDocButtonGroup = new ButtonGroup();
    phpDocButtonGroup.add(myDoNothingButton);
    phpDocButtonGroup.add(copyButton);
    phpDocButtonGroup.add(myMoveButton);

    JPanel panel = new JPanel(new VerticalFlowLayout(0, 0, 5, true, false));
    final String title = PhpBundle.message("refactoring.extract.interface.phpdoc.title");
    Border titledBorder = IdeBorderFactory.createTitledBorder(title, false);
    Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 5, 5);
    Border border = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
    panel.setBorder(border);
    panel.add(myDoNothingButton);
    panel.add(copyButton);
    panel.add(myMoveButton);
    return panel;
  }

  private @NotNull JPanel createInterfacePanel(@NotNull @NlsSafe String className) {
    JPanel subPanel = new JPanel(new BorderLayout());

    JLabel interfaceLabel = new JBLabel(PhpBundle.message("refactoring.extract.interface.field"));
    String interfaceName = generateDefaultInterfaceName(className);
    myInterfaceTextField = new JBTextField(interfaceName);
    interfaceLabel.setLabelFor(myInterfaceTextField);
    subPanel.add(interfaceLabel, BorderLayout.NORTH);
    subPanel.add(myInterfaceTextField, BorderLayout.CENTER);

    // Starts unchecked, so by default class references are left alone and no preview is requested.
    myReplaceClassReference = new NonFocusableCheckBox((PhpBundle.message("refactoring.extract.replace.class.reference")));
    subPanel.add(myReplaceClassReference, BorderLayout.SOUTH);

    JPanel interfacePanel = new JPanel(new BorderLayout());
    interfacePanel.add(subPanel, BorderLayout.NORTH);
    interfacePanel.add(myDirectoryChoosePanel, BorderLayout.CENTER);
    return interfacePanel;
  }

  @Override
  protected @Nullable String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY;
  }

  @Override
  protected @Nullable String getHelpId() {
    return HELP_ID;
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myInterfaceTextField;
  }

  @Override
  protected boolean hasPreviewButton() {
    // No preview button is shown; a preview is shown only when reference replacement sets it in
    // doAction.
    return false;
  }

  /**
   * A member counts as selected only when it is checked and the dependency model enables it. The
   * list keeps myMemberInfos order and is empty when nothing qualifies.
   */
  public @NotNull List<PhpMemberInfo> getSelectedMemberInfos() {
    List<PhpMemberInfo> list = new ArrayList<>(myMemberInfos.size());
    for (final PhpMemberInfo info : myMemberInfos) {
      if (info.isChecked() && myMemberInfoModel.isMemberEnabled(info)) {
        list.add(info);
      }
    }
    return list;
  }
}
