// Stand-in for the platform's ChangeSignatureDialogBase: the change-signature dialog: the name, visibility and return
// type of a method, its parameters in a table, a preview of the new signature and a button to choose the callers a new
// parameter is propagated to. OK commits the data and runs the language's refactoring processor.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.ui.VisibilityPanelBase;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import com.intellij.util.ui.table.JBTableRowEditor;
import com.intellij.util.ui.table.JBTableRowRenderer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a plain Swing form: the fields above the parameter table, above the signature preview.
 * Unlike the platform's dialog, the preview is computed once, when the panel is built, and does
 * not follow later edits to the fields or the parameters.
 */
public abstract class ChangeSignatureDialogBase<P extends ParameterInfo, M extends PsiElement, V, D extends MethodDescriptor<P, V>,
  TableItem extends ParameterTableModelItemBase<P>, TableModel extends ParameterTableModelBase<P, TableItem>> extends RefactoringDialog {
  protected final D myMethod;
  protected final boolean myAllowDelegation;
  protected final PsiElement myDefaultValueContext;
  protected final TableModel myParametersTableModel;
  protected EditorTextField myNameField;
  protected EditorTextField myReturnTypeField;
  protected VisibilityPanelBase<V> myVisibilityPanel;
  protected MethodSignatureComponent mySignatureArea;
  protected Set<M> myMethodsToPropagateParameters;
  private JTable myParametersTable;

  protected ChangeSignatureDialogBase(Project project, D method, boolean allowDelegation, PsiElement defaultValueContext) {
    super(project, true);
    myMethod = method;
    myAllowDelegation = allowDelegation;
    myDefaultValueContext = defaultValueContext;
    myParametersTableModel = createParametersInfoModel(method);
    myParametersTableModel.setParameterInfos(method.getParameters());
    setTitle("Change Signature");
    init();
  }

  protected abstract LanguageFileType getFileType();

  protected abstract TableModel createParametersInfoModel(D method);

  protected abstract BaseRefactoringProcessor createRefactoringProcessor();

  protected abstract PsiCodeFragment createReturnTypeCodeFragment();

  protected abstract CallerChooserBase<M> createCallerChooser(String title, Tree treeToReuse, Consumer<? super Set<M>> callback);

  /** Commits what the dialog holds; an error message stops the refactoring. */
  protected abstract String validateAndCommitData();

  protected abstract String calculateSignature();

  protected abstract VisibilityPanelBase<V> createVisibilityControl();

  protected V getVisibility() {
    return myVisibilityPanel != null ? myVisibilityPanel.getVisibility() : null;
  }

  protected String getMethodName() {
    return myNameField != null ? myNameField.getText().trim() : myMethod.getName();
  }

  protected List<P> getParameters() {
    List<P> parameters = new ArrayList<>();
    for (TableItem item : myParametersTableModel.getItems()) parameters.add(item.parameter);
    return parameters;
  }

  protected JTable getTableComponent() {
    return myParametersTable;
  }

  protected MethodSignatureComponent createSignaturePreviewComponent() {
    return new MethodSignatureComponent(calculateSignature(), myProject, getFileType());
  }

  protected boolean isListTableViewSupported() {
    return false;
  }

  /** The parameter table that edits a whole row in one editor. */
  protected ParametersListTable createParametersListTable() {
    return null;
  }

  /** The parameter row selected when the dialog opens. */
  protected int getSelectedIdx() {
    return 0;
  }

  /** Shows these parameters in the table in place of the method's own. */
  public void setParameterInfos(List<? extends P> parameterInfos) {
    myParametersTableModel.setParameterInfos(parameterInfos);
  }

  protected boolean mayPropagateParameters() {
    return false;
  }

  /** Whether the input is checked only on OK rather than while typing. */
  protected boolean postponeValidation() {
    return true;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel fields = new JPanel();
    fields.setLayout(new BoxLayout(fields, BoxLayout.Y_AXIS));
    myVisibilityPanel = myMethod.canChangeVisibility() ? createVisibilityControl() : null;
    if (myVisibilityPanel != null) {
      myVisibilityPanel.setVisibility(myMethod.getVisibility());
      fields.add(myVisibilityPanel);
    }
    myNameField = new EditorTextField(myMethod.getName(), myProject, getFileType());
    myNameField.setEnabled(myMethod.canChangeName());
    fields.add(new JLabel("Name:"));
    fields.add(myNameField);
    if (myMethod.canChangeReturnType() != MethodDescriptor.ReadWriteOption.None) {
      PsiCodeFragment returnType = createReturnTypeCodeFragment();
      // Only the fragment's text is copied into a new field and the fragment is dropped, unlike
      // the platform, whose field edits the fragment's own document.
      myReturnTypeField = new EditorTextField(returnType != null ? returnType.getText() : "", myProject, getFileType());
      fields.add(new JLabel("Return type:"));
      fields.add(myReturnTypeField);
    }
    panel.add(fields, BorderLayout.NORTH);
    ParametersListTable listTable = isListTableViewSupported() ? createParametersListTable() : null;
    myParametersTable = listTable != null ? listTable : new JTable(myParametersTableModel);
    int selected = getSelectedIdx();
    if (selected >= 0 && selected < myParametersTable.getRowCount()) myParametersTable.setRowSelectionInterval(selected, selected);
    panel.add(new JScrollPane(myParametersTable), BorderLayout.CENTER);
    JPanel south = new JPanel(new BorderLayout());
    mySignatureArea = createSignaturePreviewComponent();
    south.add(mySignatureArea, BorderLayout.CENTER);
    if (mayPropagateParameters()) {
      JButton propagate = new JButton("Propagate Parameters...");
      // The chooser gets no tree to reuse, so reopening it rebuilds the caller tree and loses the
      // earlier checks, where the platform keeps them.
      propagate.addActionListener(e -> createCallerChooser("Select Methods To Propagate New Parameters", null,
                                                           methods -> myMethodsToPropagateParameters = methods).show());
      south.add(propagate, BorderLayout.EAST);
    }
    panel.add(south, BorderLayout.SOUTH);
    return panel;
  }

  @Override
  protected ValidationInfo doValidate() {
    // Always null, so nothing is checked while typing; only validateAndCommitData, when OK is
    // pressed, can stop the refactoring.
    return null;
  }

  @Override
  protected void doAction() {
    String error = validateAndCommitData();
    if (error != null) {
      CommonRefactoringUtil.showErrorMessage(getTitle(), error, getHelpId(), myProject);
      return;
    }
    if (myMethodsToPropagateParameters == null) myMethodsToPropagateParameters = new HashSet<>();
    invokeRefactoring(createRefactoringProcessor());
  }

  /** A parameter table whose rows are drawn and edited one whole row at a time. */
  protected abstract class ParametersListTable extends JTable {
    protected ParametersListTable() {
      super(myParametersTableModel);
    }

    protected abstract JBTableRowEditor getRowEditor(ParameterTableModelItemBase<P> item);

    protected abstract JBTableRowRenderer getRowRenderer(int row);

    protected abstract boolean isRowEmpty(int row);

    protected Project getProject() {
      return myProject;
    }
  }
}
