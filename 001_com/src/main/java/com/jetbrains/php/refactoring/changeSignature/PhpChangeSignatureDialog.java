/*
 * Builds the change-signature dialog for PHP functions and methods on the platform's generic
 * dialog, supplying the parameter table model, row editors and renderers, a visibility combo and a
 * live signature preview. calculateSignature writes each row's typed text back into its parameter
 * info before rendering a preview declaration, so later steps see current types. Validation has
 * two stages: doValidate runs as the user types and checks name conflicts, the return type and the
 * parameters. validateAndCommitData checks the identifier and commits parameter data.
 * createRefactoringProcessor then hands the collected values to PhpChangeSignatureProcessor.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.ChangeSignatureDialogBase;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;
import com.intellij.refactoring.ui.ComboBoxVisibilityPanel;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.intellij.refactoring.ui.VisibilityPanelBase;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import com.intellij.util.ui.table.JBTableRowEditor;
import com.intellij.util.ui.table.JBTableRowRenderer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.ui.PhpCodeComponentsFactory;
import com.jetbrains.php.refactoring.validation.PhpFunctionConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpMethodConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpNameConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpParameterValidator;
import com.jetbrains.php.refactoring.validation.PhpReturnTypeValidator;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureDialog extends ChangeSignatureDialogBase<PhpParameterInfo, Function, String, PhpMethodDescriptor, PhpParameterTableModelItem, PhpParameterTableModel> {
  private final Font defaultTableFont = EditorUtil.getEditorFont();
  /**
   * Created only in createCenterPanel and only for constructors; it stays null otherwise, which
   * initializeParameters allows for.
   */
  private JCheckBox myInitializeParametersCheckBox;
  private final PhpNameConflictDetector myNameConflictDetector;

  public PhpChangeSignatureDialog(final Project project, final PhpMethodDescriptor method, final PsiElement defaultValueContext) {
    super(project, method, false, defaultValueContext);
    Function function = method.getMethod();
    // Chosen once: methods get a class-aware detector and plain functions a function-level one.
    // doValidate queries it with the edited name.
    myNameConflictDetector = function instanceof Method
                             ? new PhpMethodConflictDetector((Method)function)
                             : new PhpFunctionConflictDetector(function);
  }

  @Override
  protected LanguageFileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @NotNull
  @Override
  protected PhpParameterTableModel createParametersInfoModel(@NotNull PhpMethodDescriptor method) {
    // The table is seeded from the PARAMETER_LIST child of the function's PSI; the default-value
    // context is passed so default-value fragments resolve there.
    PsiElement parameterList = PhpPsiUtil.getChildOfType(method.getMethod(), PhpElementTypes.PARAMETER_LIST);
    return new PhpParameterTableModel(parameterList, myDefaultValueContext, myProject);
  }

  @Override
  protected BaseRefactoringProcessor createRefactoringProcessor() {
    List<PhpParameterInfo> parameters = getParameters();
    // The return type is null when the dialog has no return type field. Visibility is null for
    // plain functions, and the initialize flag is false unless the constructor checkbox exists and
    // is ticked.
    return new PhpChangeSignatureProcessor(myProject, myMethod, getVisibility(), getMethodName(), 
                                           (myReturnTypeField != null ? myReturnTypeField.getText() : null),
                                           parameters.toArray(new PhpParameterInfo[0]),
                                           myMethodsToPropagateParameters, initializeParameters(), true);
  }

  private boolean initializeParameters() {
    // False whenever the checkbox was never created, that is for anything that is not a
    // constructor.
    return myInitializeParametersCheckBox != null && myInitializeParametersCheckBox.isSelected();
  }

  @Nullable
  @Override
  protected PsiCodeFragment createReturnTypeCodeFragment() {
    // A missing return type becomes an empty fragment, resolved in the context of the function
    // itself.
    return PhpPsiElementFactory.createTypeCodeFragment(myProject, StringUtil.notNullize(myMethod.getReturnTypeText()),
                                                       myMethod.getMethod(), true);
  }

  @Override
  protected CallerChooserBase<Function> createCallerChooser(final String title, final Tree treeToReuse, final Consumer<? super Set<Function>> callback) {
    return new PhpCallerChooser(myMethod.getMethod(), myProject, title, treeToReuse, callback);
  }

  @Override
  @Nullable
  protected String getVisibility() {
    // Plain functions carry no access modifier, so null here suppresses the modifier prefix in the
    // preview and in the processor.
    return myMethod.getMethod() instanceof Method ? super.getVisibility() : null;
  }

  @Override
  protected String calculateSignature() {
    // Side effect: each row's trimmed type text is parsed against the function's namespace and
    // stored on its parameter, so the preview and validation use current types.
    for (PhpParameterTableModelItem item : myParametersTableModel.getItems()) {
      String typeText = item.typeCodeFragment.getText().trim();
      item.parameter.setType(getTypeFromPresentation(typeText, myMethod.getMethod().getNamespaceName()), typeText);
    }

    @NonNls StringBuilder builder = new StringBuilder();
    String visibility = getVisibility();
    if (StringUtil.isNotEmpty(visibility)) {
      builder.append(visibility);
      builder.append(" ");
      // Reached only when getVisibility returned non-empty text, which happens only for Method
      // instances. Choosing the "default" entry yields an empty string, so the whole prefix,
      // static included, is left out.
      PhpModifier modifier = ((Method)myMethod.getMethod()).getModifier();
      if (modifier.isStatic()) {
        builder.append("static ");
      }
      // Abstract and final are treated as exclusive here; if both flags were set only abstract is
      // written.
      if (modifier.isAbstract()) {
        builder.append("abstract ");
      }
      else if (modifier.isFinal()) {
        builder.append("final ");
      }
    }
    
    /// let's generate fake function
    String signature = PhpFunctionCodeGenerator.PREVIEW.generate(getMethodName(),
                                                                 myParametersTableModel.getItems(),
                                                                 myReturnTypeField != null ? myReturnTypeField.getText() : "",
                                                                 PhpFunctionCodeGenerator.useTrailingCommaInParametersList(myMethod.getMethod()));
    // The generator's preview text for the name, rows and return type follows the modifier prefix.
    // The trailing-comma choice is taken from the existing function's parameter list.
    builder.append(signature);

    return builder.toString();
  }

  @Override
  protected VisibilityPanelBase<String> createVisibilityControl() {
    // Values and labels pair by position. The empty-string value labelled "default" means no
    // explicit modifier, and calculateSignature skips it.
    return new ComboBoxVisibilityPanel<>(new String[]{PhpModifier.Access.PRIVATE.toString(),
                                                      PhpModifier.Access.PROTECTED.toString(),
                                                      PhpModifier.Access.PUBLIC.toString(), ""},
                                                  new String[]{"private", "protected", "public", "default"});
  }

  @Override
  protected MethodSignatureComponent createSignaturePreviewComponent() {
    MethodSignatureComponent preview = PhpCodeComponentsFactory.createPhpMethodSignaturePreview(myProject);
    // Filling the preview at creation also runs the type write-back in calculateSignature.
    preview.setText(calculateSignature());
    return preview;
  }

  @Override
  protected JComponent createCenterPanel() {
    JComponent panel = super.createCenterPanel();
    assert panel != null;
    // Only constructors get the checkbox, ticked by default and placed at the top of the base
    // panel.
    if (showInitializeParametersCheckbox()) {
      JPanel subPanel = new JPanel(new BorderLayout());
      myInitializeParametersCheckBox = new JCheckBox(PhpBundle.message("change.signature.initialize.new.parameters"), true);
      subPanel.add(myInitializeParametersCheckBox, BorderLayout.CENTER);
      panel.add(subPanel, BorderLayout.NORTH);
    }
    return panel;
  }

  /**
   * Overridable hook deciding whether the initialize-parameters option appears.
   */
  protected boolean showInitializeParametersCheckbox() {
    return myMethod.isConstructor();
  }

  @Override
  protected boolean isListTableViewSupported() {
    return true;
  }

  @Override
  protected ParametersListTable createParametersListTable() {
    return new ParametersListTable() {
      @NotNull
      @Override
      protected JBTableRowEditor getRowEditor(ParameterTableModelItemBase<PhpParameterInfo> item) {
        // The table model is a PhpParameterTableModel, so its items are PhpParameterTableModelItem
        // and the downcast holds.
        assert item instanceof PhpParameterTableModelItem;
        PhpParameterTableModelItem phpItem = (PhpParameterTableModelItem)item;
        return new PhpParameterTableRowEditor(this, phpItem, item);
      }

      @Override
      protected JBTableRowRenderer getRowRenderer(int row) {
        return new PhpParameterTableRowRenderer(this, getProject(), PhpLanguage.INSTANCE, getDisposable());
      }

      @Override
      protected boolean isRowEmpty(int row) {
        // No row is ever treated as empty, so every row is rendered with its contents.
        return false;
      }
    };
  }

  /**
   * Longest parameter preview text across all rows, or 0 for an empty table. For example, rows
   * whose previews have 2 and 10 characters give 10.
   */
  final int getParametersMaxLength() {
    return StreamEx.of(myParametersTableModel.getItems())
      .mapToInt(item -> item.getParameterPreviewText().length())
      .max().orElse(0);
  }
  
  @Override
  protected boolean mayPropagateParameters() {
    // Propagation to callers is offered only when at least one parameter is new. Renaming,
    // removing or reordering alone returns false.
    List<PhpParameterInfo> items = getParameters();
    for (PhpParameterInfo item : items) {
      if (item.isNew()) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean postponeValidation() {
    // Validation runs immediately instead of being deferred.
    return false;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    // Anonymous functions skip the name-conflict check.
    if (!myMethod.isAnonymous()) {
      String functionValidationMessage = myNameConflictDetector.findConflicts(getMethodName());
      if (functionValidationMessage != null) {
        return new ValidationInfo(functionValidationMessage, myNameField);
      }
    }

    // While a table cell is being edited, only base validation runs, and the return type and
    // parameter checks wait until editing ends.
    if (getTableComponent().isEditing()) {
      return super.doValidate();
    }

    if (myReturnTypeField != null) {
      String returnType = myReturnTypeField.getText();
      ValidationInfo validate = PhpReturnTypeValidator.validate(myMethod.getMethod().getProject(), returnType, myMethod.getMethod());
      if (validate != null) {
        return validate;
      }
    }

    // The first failure wins, in this order: name conflict, return type, parameters.
    return PhpParameterValidator.validate(myProject, myParametersTableModel.getItems(), myMethod.getMethod());
  }

  @Nullable
  @Override
  protected String validateAndCommitData() {
    String newName = getMethodName();

    // Checks identifier syntax only; conflicts with other names are handled in doValidate.
    if (!myMethod.isAnonymous() && !PhpNameUtil.isValidFunctionName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }

    // This call also commits row data, resolving types against the function's namespace. A null
    // result means every row passed, and the return type is checked next.
    ValidationInfo validationInfo = PhpParameterValidator.validateAndCommit(myProject,
                                                                            myParametersTableModel.getItems(),
                                                                            myMethod.getMethod().getNamespaceName());
    if (validationInfo == null) {
      return validateReturnType();
    }
    return validationInfo.message;
  }

  @NlsContexts.DialogMessage
  @Nullable
  private String validateReturnType() {
    if (myReturnTypeField != null) {
      ValidationInfo validateReturn = PhpReturnTypeValidator.validate(myProject, myReturnTypeField.getText(), myMethod.getMethod());
      if (validateReturn != null) {
        return validateReturn.message;
      }
    }
    return null;
  }

  /**
   * A leading "?" is stripped and re-added as null. The rest is split on "|". Parts starting with
   * a backslash and primitive types are kept as written, and other parts are joined to the
   * namespace, with null treated as empty. For example, "?Foo|int" in namespace App gives Foo
   * joined to App, then int, then null.
   */
  public static PhpType getTypeFromPresentation(@NotNull String typePresentation, @Nullable String namespace) {
    boolean hasQuestionMark = typePresentation.startsWith("?");
    String typeWithoutQuestionMark = hasQuestionMark ? typePresentation.substring(1) : typePresentation;
    PhpType type = StreamEx.of(StringUtil.split(typeWithoutQuestionMark, "|"))
                            .map(t -> t.startsWith("\\") || PhpType.isPrimitiveType(t)
                                      ? t
                                      : PhpLangUtil.concat(Strings.notNullize(namespace), t))
                            .foldLeft(new PhpType(), (acc, t) -> acc.add(t));
    return hasQuestionMark ? type.add(PhpType.NULL) : type;
  }
}
