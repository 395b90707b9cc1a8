package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.DynamicBundle;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.intellij.refactoring.ui.NameSuggestionsField;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.JBColor;
import com.intellij.ui.TableUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.ui.PhpCodeComponentsFactory;
import com.jetbrains.php.refactoring.validation.PhpNameConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpParameterValidator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractMethodDialog extends RefactoringDialog implements PhpExtractMethodSettings {
  private static final String HELP_ID = "refactoring.extractMethod";
  private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodDialog#";
  private static Font defaultTableFont = EditorFontType.getGlobalPlainFont();

  static {
    defaultTableFont = new Font(defaultTableFont.getFontName(), defaultTableFont.getStyle(), 12);
  }


  //properties
  private final NameSuggestionsField myNameSuggestionField;
  private final String[] myNameSuggestions;
  private PhpModifier.Access myDefaultVisibility;

  //UI
  private JCheckBox myDeclareStaticCheckBox;
  private JRadioButton myPublicRadioButton;
  private JRadioButton myProtectedRadioButton;
  private JRadioButton myPrivateRadioButton;

  private JBTable myParametersTable;
  private JPanel myVisibilityPanel;
  private JPanel myNamePanel;
  private JCheckBox myReplaceBreakContinueWithReturnCheckBox;
  private JRadioButton myOutputByParametersRadioButton;
  private JRadioButton myOutputByReturnRadioButton;
  private JPanel myTransformationOptionsPanel;
  private JTextArea myOutputVariablesArea;
  private JPanel myOutputVariablesPanel;
  private JPanel mySignaturePreviewPanel;
  private JPanel myTopPanel;
  private JCheckBox myGeneratePhpDoc;
  private JPanel myDuplicatesPanel;
  private JPanel myNameTextFieldPanel;
  private JBCheckBox myDuplicatesCheckBox;
  private JBCheckBox myFoldParametersCheckBox;


  // other state
  private final PhpExtractMethodCodeFragment myFragment;
  private final PhpNameConflictDetector myNameConflictDetector;
  private List<PhpExtractMethodParameterInfo> myParameters;
  private ParametersTableModel myParametersTableModel;
  private final Set<PhpPsiElement> myOutputVariables;
  @NotNull private final Set<PhpPsiElement> myInputVariables;
  private final String myDimensionServiceKey;
  private MethodSignatureComponent mySignatureComponent;
  @NotNull private final PhpParametersFolder myParameterFolder;
  private final PhpExtractMethodDialogOptionsLogger.Context myContext;

  protected PhpExtractMethodDialog(@NotNull final Project project,
                                   @NotNull final Set<PhpPsiElement> outputVariables,
                                   @NotNull final Set<PhpPsiElement> inputVariables,
                                   @NotNull final PhpExtractMethodCodeFragment fragment,
                                   @NotNull final PhpNameConflictDetector nameConflictDetector,
                                   final boolean replaceBreakContinueWithReturnAllowed,
                                   boolean declareStaticEnabled,
                                   boolean declareStatic,
                                   @Nullable final PhpModifier.Access visibility,
                                   @NlsContexts.BorderTitle @NotNull final String nameBorderTitle,
                                   @NotNull final String dimensionServiceKeyPrefix,
                                   @NotNull final PhpExtractMethodDialogOptionsLogger.Context context) {
    super(project, false);


    myFragment = fragment;
    myNameConflictDetector = nameConflictDetector;
    myOutputVariables = outputVariables;
    myInputVariables = inputVariables;

    setupUI();

    final int outputVariablesSize = outputVariables.size();

    final boolean isOutputValuesExists = outputVariablesSize > 0;
    myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + dimensionServiceKeyPrefix + (isOutputValuesExists ? "1" : "0");
    final StringBuilder outputVariablesBuilder = new StringBuilder();

    for (final Iterator<PhpPsiElement> iterator = outputVariables.iterator(); iterator.hasNext(); ) {
      final PhpPsiElement outputVariable = iterator.next();

      outputVariablesBuilder.append("$").append(outputVariable.getName());

      if (iterator.hasNext()) {
        outputVariablesBuilder.append(", ");
      }
    }

    myOutputVariablesArea.setText(outputVariablesBuilder.toString());
    myOutputByReturnRadioButton.setSelected(true);
    myOutputVariablesPanel.setVisible(isOutputValuesExists);
    myTransformationOptionsPanel.setVisible(replaceBreakContinueWithReturnAllowed);
    boolean isExtractMethod = visibility != null;
    myDeclareStaticCheckBox.setVisible(isExtractMethod);
    myDeclareStaticCheckBox.setEnabled(declareStaticEnabled);
    myDeclareStaticCheckBox.setSelected(declareStatic);

    PhpRefactoringSettings settings = PhpRefactoringSettings.getInstance();
    myGeneratePhpDoc.setSelected(settings.EXTRACT_METHOD_GENERATE_PHPDOC);

    myDefaultVisibility = null;

    if (isExtractMethod) {
      switch (visibility) {
        case PUBLIC:
          PhpModifier.Access defaultVisibility = settings.EXTRACT_METHOD_DEFAULT_VISIBILITY;

          myDefaultVisibility = defaultVisibility;
          switch (defaultVisibility) {
            case PUBLIC:
              myPublicRadioButton.setSelected(true);
              break;
            case PROTECTED:
              myProtectedRadioButton.setSelected(true);
              break;
            case PRIVATE:
              myPrivateRadioButton.setSelected(true);
              break;
            default:
              break;
          }
          break;
        case PROTECTED:
          myDefaultVisibility = PhpModifier.Access.PROTECTED;
          myProtectedRadioButton.setSelected(true);
          break;
        case PRIVATE:
          myDefaultVisibility = PhpModifier.Access.PRIVATE;
          myPrivateRadioButton.setSelected(true);
          break;
        default:
          break;
      }
    }
    else {
      myVisibilityPanel.setVisible(false);
    }

    myNamePanel.setBorder(IdeBorderFactory.createTitledBorder(nameBorderTitle));

    installValidationOnParametersTable(project);
    initDuplicatesCountLabel(project, isExtractMethod);

    myNameSuggestions = ArrayUtil.toStringArray(uniqueNameSuggestions(myProject, myFragment, myOutputVariables, myNameConflictDetector));
    myNameSuggestionField = new NameSuggestionsField(myNameSuggestions, project, PhpFileType.INSTANCE);
    myNameTextFieldPanel.add(myNameSuggestionField);
    myParameterFolder = new PhpParametersFolder();
    myContext = context;
  }

  public static Set<String> uniqueNameSuggestions(Project project,
                                                  PhpExtractMethodCodeFragment fragment,
                                                  Set<PhpPsiElement> outputVariables,
                                                  PhpNameConflictDetector nameConflictDetector) {
    final Set<String> suggestedNames = suggestNames(project, fragment, outputVariables);
    if (suggestedNames.isEmpty()) {
      suggestedNames.add("extracted");
    }
    return suggestedNames.stream()
      .map(suggestedName -> PhpNameUtil.unique(suggestedName, "", "", name ->
        StringUtil.isNotEmpty(nameConflictDetector.findConflicts(name)))
      )
      .collect(Collectors.toSet());
  }

  @Deprecated
  @NotNull
  public static Set<String> suggestNames(Project project, PhpExtractMethodCodeFragment fragment, Set<PhpPsiElement> outputVariables) {
    final Set<String> results = new LinkedHashSet<String>(fragment.suggestMethodNames());
    if (outputVariables.size() == 1) {
      final PhpPsiElement ret = ContainerUtil.getOnlyItem(outputVariables);
      results.addAll(PhpExtractMethodExpressionCodeFragment.getMethodNames(project, ret));
    }
    return results;
  }

  private void initDuplicatesCountLabel(final Project project, final boolean method) {
    myDuplicatesCheckBox.setVisible(false);
    final PhpExtractMethodSettings dummySettings = createDummySettings(this);
    final Set<PhpPsiElement> outputVariables = dummySettings.getOutputVariables();
    if (outputVariables.size() > 1) {
      return;
    }
    ProgressManager.getInstance().run(
      new Task.Backgroundable(myProject, PhpBundle.message("PhpExtractMethodDialog.duplicates.pending")) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          final int duplicatesCount = ReadAction.compute(() -> {
            Function definition = PhpExtractMethodHandler.createDefinition(project, dummySettings, method);
            final List<PsiElement> scopes =
              PhpExtractMethodHandler.collectDuplicateScopes(myFragment.getScopeHolder(), myFragment.getScopeHolder());

            return PhpExtractMethodHandler.createDuplicatesFinder(myFragment, dummySettings.getInputVariables(), outputVariables)
              .findDuplicates(scopes, definition).size();
          });
          if (duplicatesCount > 0) {
            myDuplicatesCheckBox.setVisible(true);
            myDuplicatesCheckBox.setText(PhpBundle.message("PhpExtractMethodDialog.duplicates.count", duplicatesCount));
          }
        }
      });
  }

  @Override
  public boolean processDuplicates() {
    return myDuplicatesCheckBox.isVisible() && myDuplicatesCheckBox.isSelected();
  }

  @NotNull
  @Override
  public PhpParametersFolder getParameterFolder() {
    return myParameterFolder;
  }

  private static PhpExtractMethodSettings createDummySettings(final PhpExtractMethodDialog settings) {
    return new PhpExtractMethodSettings() {
      @NotNull
      @Override
      public Set<PhpPsiElement> getOutputVariables() {
        return settings.myOutputVariables;
      }

      @NotNull
      @Override
      public Set<PhpPsiElement> getInputVariables() {
        return settings.myInputVariables;
      }

      @Override
      public boolean isPassOutputByReference() {
        return settings.isPassOutputByReference();
      }

      @Override
      public boolean isReplaceBreakContinueWithReturn() {
        return settings.isReplaceBreakContinueWithReturn();
      }

      @Override
      public boolean generatePhpDoc() {
        return false;
      }

      @NotNull
      @Override
      public PhpParametersFolder getParameterFolder() {
        return settings.myParameterFolder;
      }

      @NotNull
      @Override
      public String getName() {
        return "dummy";
      }

      @NotNull
      @Override
      public List<PhpExtractMethodParameterInfo> getParameters() {
        return settings.getParameters();
      }

      @Nullable
      @Override
      public PhpModifier.Access getVisibility() {
        return settings.getVisibility();
      }

      @Override
      public boolean isDeclareStatic() {
        return settings.isDeclareStatic();
      }

      @Override
      public boolean useTrailingCommaInParametersList() {
        return false;
      }

      @NotNull
      @Override
      public String getFunctionBody() {
        return settings.getFunctionBody();
      }

      @NotNull
      @Override
      public String getReturnType() {
        return "";
      }
    };
  }

  private void installValidationOnParametersTable(@NotNull final Project project) {
    final JTextField cellEditor = createParameterCellEditor(project);
    final TableColumn firstColumn = myParametersTable.getColumnModel().getColumn(0);

    firstColumn.setCellEditor(new DefaultCellEditor(cellEditor));
    final Color defaultForeground = new DefaultTableCellRenderer().getForeground();

    firstColumn.setCellRenderer(new DefaultTableCellRenderer() {
      @Override
      public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        size.height = Math.max(size.height, cellEditor.getPreferredSize().height);

        return size;
      }

      public Component getTableCellRendererComponent(final JTable table,
                                                     final Object value,
                                                     final boolean isSelected,
                                                     final boolean hasFocus,
                                                     final int row,
                                                     final int column) {
        final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        final ValidationInfo simpleValidation = validateParameterText(project, (String)value);

        if (simpleValidation != null) {
          component.setForeground(JBColor.RED);
        }
        else {
          component.setForeground(defaultForeground);
        }

        return component;
      }
    });
  }

  @NotNull
  private JTextField createParameterCellEditor(@NotNull final Project project) {
    final JTextField cellEditor = new JTextField();

    cellEditor.putClientProperty("JComponent.compactHeight", Boolean.TRUE);
    cellEditor.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull final DocumentEvent e) {
        final ValidationInfo simpleValidation = validateParameterText(project, cellEditor.getText());

        cellEditor.putClientProperty("JComponent.outline", simpleValidation != null ? "error" : null);
      }
    });

    new ComponentValidator(getDisposable())
      .withValidator(() -> withComponent(validateParameterText(project, cellEditor.getText()), cellEditor))
      .installOn(cellEditor);

    cellEditor.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull final DocumentEvent e) {
        ComponentValidator.getInstance(cellEditor).ifPresent(ComponentValidator::revalidate);
      }
    });

    return cellEditor;
  }

  private static ValidationInfo validateParameterText(@NotNull final Project project, final String text) {
    final Parameter parameter = PhpExtractMethodParameterInfo.constructParameter(project, text);

    return PhpParameterValidator.validateParameter(project, parameter, text, null);
  }

  @Nullable
  private static ValidationInfo withComponent(@Nullable final ValidationInfo info, @Nullable final JTextField cellEditor) {
    return info != null ? new ValidationInfo(info.message, cellEditor) : null;
  }

  private void createUIComponents() {
    myParametersTableModel = new ParametersTableModel();
    myParametersTable = new PhpExtractMethodParamsTable(myParametersTableModel);
    myParametersTable.setRowHeight(20);
  }

  @NotNull
  public static PhpExtractMethodDialog createExtractFunctionDialog(@NotNull final Project project,
                                                                   @NotNull final PhpExtractMethodCodeFragment fragment,
                                                                   @NotNull final Set<PhpPsiElement> inputVariables,
                                                                   @NotNull final Set<PhpPsiElement> outputVariables,
                                                                   @NotNull final PhpNameConflictDetector nameConflictDetector,
                                                                   final boolean replaceBreakContinueWithReturnEnabled,
                                                                   final PhpExtractMethodDialogOptionsLogger.Context context) {

    final PhpExtractMethodDialog dialog =
      new PhpExtractMethodDialog(project, outputVariables, inputVariables, fragment, nameConflictDetector,
                                    replaceBreakContinueWithReturnEnabled, false,
                                    false, null, PhpBundle.message("PhpExtractMethodDialog.function"), "function", context);

    dialog.init(fragment, inputVariables, outputVariables);
    dialog.setTitle(PhpBundle.message("PhpExtractMethodDialog.extract.function"));
    dialog.init();

    return dialog;
  }

  @NotNull
  public static PhpExtractMethodDialog createExtractMethodDialog(@NotNull final Project project,
                                                                 @NotNull final PhpExtractMethodCodeFragment fragment,
                                                                 @NotNull final Set<PhpPsiElement> inputVariables,
                                                                 final Set<PhpPsiElement> outputVariables,
                                                                 @NotNull final PhpNameConflictDetector nameConflictDetector,
                                                                 final boolean replaceBreakContinueWithReturnEnabled,
                                                                 boolean declareStaticEnabled,
                                                                 boolean declareStatic,
                                                                 @NotNull final PhpModifier.Access visibility,
                                                                 PhpExtractMethodDialogOptionsLogger.Context context) {
    final PhpExtractMethodDialog dialog =
      new PhpExtractMethodDialog(project, outputVariables, inputVariables, fragment, nameConflictDetector,
                                    replaceBreakContinueWithReturnEnabled, declareStaticEnabled,
                                    declareStatic, visibility, PhpBundle.message("PhpExtractMethodDialog.method"), "method", context);
    dialog.init(fragment, inputVariables, outputVariables);
    dialog.setTitle(PhpBundle.message("PhpExtractMethodDialog.extract.method"));
    dialog.init();

    return dialog;
  }

  private void init(@NotNull final PhpExtractMethodCodeFragment fragment,
                    @NotNull final Set<PhpPsiElement> inputVariables,
                    @NotNull final Set<PhpPsiElement> outputVariables) {
    myParameters = new ArrayList<PhpExtractMethodParameterInfo>(getParameterItems(fragment, inputVariables, outputVariables,
                                                                                  myParameterFolder));
    myParametersTableModel.init(myParameters);
    myParametersTable.setModel(myParametersTableModel);
    configureTableSelectionModel();
    myNameSuggestionField.addDataChangedListener(() -> updateSignaturePreview());

    ActionListener updateSignaturePreviewAction = new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        updateSignaturePreview();
      }
    };
    ActionListener updateParametersTableAction = new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final boolean isPassByReference = isPassOutputByReference();
        final List<PhpExtractMethodParameterInfo> parameters = getParametersByReturnType(isPassByReference);
        updateParameters(parameters, isPassByReference);
        myParametersTableModel.setReturnByRefMode(isPassByReference);
        updateSignaturePreview();
      }
    };

    myOutputByParametersRadioButton.addActionListener(updateParametersTableAction);
    myOutputByParametersRadioButton.addActionListener(updateSignaturePreviewAction);
    myOutputByReturnRadioButton.addActionListener(updateParametersTableAction);
    myOutputByReturnRadioButton.addActionListener(updateSignaturePreviewAction);
    myDeclareStaticCheckBox.addActionListener(updateSignaturePreviewAction);
    myPublicRadioButton.addActionListener(updateSignaturePreviewAction);
    myProtectedRadioButton.addActionListener(updateSignaturePreviewAction);
    myPrivateRadioButton.addActionListener(updateSignaturePreviewAction);
    myParametersTable.getModel().addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
        updateSignaturePreview();
      }
    });
    myFoldParametersCheckBox.setVisible(myParameterFolder.isParametersFoldable());
    myFoldParametersCheckBox.addActionListener(e -> {
      myParameterFolder.setFoldingSelected(myFoldParametersCheckBox.isSelected());
      myParameters = new ArrayList<PhpExtractMethodParameterInfo>(getParameterItems(myFragment, inputVariables, outputVariables,
                                                                                    myParameterFolder));
      myParametersTableModel.init(myParameters);
      updateSignaturePreview();
    });
    initSignaturePanel();
    updateSignaturePreview();
  }

  private void configureTableSelectionModel() {
    final ListSelectionModel model = myParametersTable.getSelectionModel();
    model.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    model.setSelectionInterval(0, 0);
    myParametersTable.setSelectionModel(model);
    final TableColumnModel columnModel = myParametersTable.getColumnModel();
    final ListSelectionModel selectionModel = columnModel.getSelectionModel();

    selectionModel.setSelectionInterval(0, 0);
    myParametersTable.setColumnModel(columnModel);
  }

  protected JComponent createNorthPanel() {
    final JPanel northPanel = new JPanel(new BorderLayout(0, 2));

    northPanel.add(myTopPanel, BorderLayout.NORTH);
    northPanel.add(myOutputVariablesPanel, BorderLayout.SOUTH);

    return northPanel;
  }

  @Override
  protected JComponent createCenterPanel() {
    final JPanel panel = new JPanel(new BorderLayout());
    final JPanel bottom = new JPanel();

    panel.add(createParametersPanel(), BorderLayout.CENTER);
    bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));

    bottom.add(myTransformationOptionsPanel);

    bottom.add(mySignaturePreviewPanel);
    bottom.add(myDuplicatesPanel);
    panel.add(bottom, BorderLayout.SOUTH);
    panel.setBorder(JBUI.Borders.emptyTop(5));

    return panel;
  }

  private JPanel createParametersPanel() {
    myParametersTable.setFont(defaultTableFont);
    myParametersTable.setShowGrid(false);

    final ToolbarDecorator decorator = ToolbarDecorator.createDecorator(myParametersTable);
    decorator.disableAddAction();
    decorator.disableRemoveAction();

    return decorator.createPanel();
  }

  private void initSignaturePanel() {
    final Dimension size = new Dimension(-1, 130);
    mySignaturePreviewPanel.setPreferredSize(size);
    mySignaturePreviewPanel.setMinimumSize(size);
    mySignatureComponent = PhpCodeComponentsFactory.createPhpMethodSignaturePreview(myProject);
    mySignaturePreviewPanel.add(mySignatureComponent);
  }

  public JComponent getPreferredFocusedComponent() {
    return myNameSuggestionField.getFocusableComponent();
  }

  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  private void updateParameters(@NotNull final List<PhpExtractMethodParameterInfo> parameters, final boolean isReturnByRef) {
    for (PhpExtractMethodParameterInfo parameter : parameters) {
      parameter.setIsReturnByRefMode(myProject, isReturnByRef);
    }
  }

  private static class ParametersTableModel extends ListTableModel<PhpExtractMethodParameterInfo> {

    private final Map<Integer, PhpExtractMethodParameterInfo> rowNumToParameter =
      new HashMap<Integer, PhpExtractMethodParameterInfo>();
    private int rowCount = 0;
    private boolean myReturnByRefMode = true;

    ParametersTableModel() {
      //noinspection unchecked
      super(new ParameterColumnInfo());
    }

    public void init(@NotNull final List<PhpExtractMethodParameterInfo> parameterInfos) {
      rowCount = parameterInfos.size();
      setItems(parameterInfos);
      setReturnByRefMode(false);
    }

    public void setReturnByRefMode(final boolean returnByRefMode) {
      if (returnByRefMode != myReturnByRefMode) {
        final List<PhpExtractMethodParameterInfo> currentItems = getItems();
        final List<PhpExtractMethodParameterInfo> resultItems = new ArrayList<PhpExtractMethodParameterInfo>(10);

        if (returnByRefMode) {
          int addedFromCurrent = 0;
          for (int i = 0; i < rowCount; i++) {
            if (rowNumToParameter.containsKey(i)) {
              resultItems.add(rowNumToParameter.remove(i));
            }
            else {
              resultItems.add(currentItems.get(addedFromCurrent));
              addedFromCurrent++;
            }
          }
          setItems(resultItems);
        }
        else {
          for (int i = 0; i < currentItems.size(); i++) {
            final PhpExtractMethodParameterInfo item = currentItems.get(i);
            if (item.isEnabled(returnByRefMode)) {
              resultItems.add(item);
            }
            else {
              rowNumToParameter.put(i, item);
            }
          }
        }

        setItems(resultItems);
        myReturnByRefMode = returnByRefMode;
        fireTableDataChanged();
      }

    }

    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
      super.setValueAt(aValue, rowIndex, columnIndex);
      fireTableDataChanged();
    }
  }

  private static final class ParameterColumnInfo extends ColumnInfo<PhpExtractMethodParameterInfo, String> {
    private ParameterColumnInfo() {
      super(PhpBundle.message("extract.method.parameter.name.column.title"));
    }

    @Override
    public String valueOf(final PhpExtractMethodParameterInfo item) {
      return item.getParameterPreviewText();
    }

    @Override
    public boolean isCellEditable(final PhpExtractMethodParameterInfo item) {
      return true;
    }

    @Override
    public void setValue(final PhpExtractMethodParameterInfo item, final String value) {
      item.setParameterText(value);
    }
  }

  private void updateSignaturePreview() {
    if (mySignatureComponent != null) {
      mySignatureComponent.setSignature(PhpFunctionCodeGenerator.PREVIEW.generate(this));
    }
  }

  protected String getDimensionServiceKey() {
    return myDimensionServiceKey;
  }

  protected boolean postponeValidation() {
    return false;
  }

  @Override
  protected ValidationInfo doValidate() {
    final String nameValidation = getNameValidation();

    if (nameValidation != null) {
      return new ValidationInfo(nameValidation, myNameSuggestionField.getFocusableComponent());
    }

    // conflicts are not reported while the name field is focused and still empty
    if (!myNameSuggestionField.getFocusableComponent().hasFocus() || StringUtil.isNotEmpty(getName())) {
      String nameConflicts = myNameConflictDetector.findConflicts(getName());
      if (nameConflicts != null) return new ValidationInfo(nameConflicts, myNameSuggestionField.getFocusableComponent());
    }


    return PhpParameterValidator.validate(myProject, myParametersTableModel.getItems());
  }

  @NotNull
  protected Action getOKAction() {
    return getRefactorAction();
  }

  @NlsContexts.DialogMessage
  private String validateAndCommitData() {
    final String nameValidation = getNameValidation();

    if (nameValidation != null) {
      return nameValidation;
    }

    final ValidationInfo info = PhpParameterValidator.validateAndCommit(myProject,
                                                                        myParametersTableModel.getItems(),
                                                                        PhpNamedElementImpl.getNamespace(
                                                                          myFragment.getStartStatement()));

    return info == null ? null : info.message;
  }

  @NlsContexts.DialogMessage
  @Nullable
  private String getNameValidation() {
    final String newName = getName();

    if (!PhpNameUtil.isValidFunctionName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }

    return null;
  }


  protected void doAction() {
    if (myParametersTable != null) {
      TableUtil.stopEditing(myParametersTable);
    }

    final PhpRefactoringSettings settings = PhpRefactoringSettings.getInstance();
    settings.EXTRACT_METHOD_GENERATE_PHPDOC = myGeneratePhpDoc.isSelected();
    final String message = validateAndCommitData();

    if (StringUtil.isNotEmpty(message)) {
      CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
    }
    else {
      final PhpModifier.Access visibility = getVisibility();

      if (visibility != null) {
        settings.EXTRACT_METHOD_DEFAULT_VISIBILITY = visibility;
      }

      close(0);
    }
  }

  protected boolean hasPreviewButton() {
    return false;
  }

  @NotNull
  public String getName() {
    return myNameSuggestionField.getEnteredName().trim();
  }

  @NotNull
  public List<PhpExtractMethodParameterInfo> getParameters() {
    return ((ListTableModel<PhpExtractMethodParameterInfo>)myParametersTable.getModel()).getItems();
  }

  private List<PhpExtractMethodParameterInfo> getParametersByReturnType(final boolean returnByRef) {
    return filterParametersByReturnType(myParameters, returnByRef);
  }

  public static List<PhpExtractMethodParameterInfo> filterParametersByReturnType(
    final List<? extends PhpExtractMethodParameterInfo> parameters,
    final boolean returnByRef) {
    final List<PhpExtractMethodParameterInfo> parameterForReturnType =
      new ArrayList<PhpExtractMethodParameterInfo>(parameters.size());

    for (final PhpExtractMethodParameterInfo parameter : parameters) {
      if (parameter.isEnabled(returnByRef)) {
        parameterForReturnType.add(parameter);
      }
    }

    return parameterForReturnType;
  }

  @Nullable
  public PhpModifier.Access getVisibility() {
    if (myPublicRadioButton.isSelected()) {
      return PhpModifier.Access.PUBLIC;
    }
    else if (myProtectedRadioButton.isSelected()) {
      return PhpModifier.Access.PROTECTED;
    }
    else if (myPrivateRadioButton.isSelected()) {
      return PhpModifier.Access.PRIVATE;
    }

    return null;
  }

  @Override
  public boolean isDeclareStatic() {
    return myDeclareStaticCheckBox.isSelected();
  }

  @Override
  public boolean useTrailingCommaInParametersList() {
    return false;
  }

  @NotNull
  public String getFunctionBody() {
    return myFragment.generateCodeText();
  }

  @NotNull
  private PhpType getPreviewReturnType() {
    if (isPassOutputByReference()) {
      return PhpType.VOID;
    }

    if (myFragment instanceof PhpExtractMethodExpressionCodeFragment) {
      return new PhpType().add(((PhpExtractMethodExpressionCodeFragment)myFragment).getStartStatement());
    }

    final Set<PhpPsiElement> variables = getOutputVariables();

    if (variables.size() == 1) {
      final PhpPsiElement next = variables.iterator().next();

      if (next instanceof PhpTypedElement) {
        return ((PhpTypedElement)next).getType();
      }
    }
    else if (variables.size() > 1) {
      return PhpType.ARRAY;
    }

    return PhpType.VOID;
  }

  @NotNull
  public String getReturnType() {
    final PhpType type = getPreviewReturnType();
    final Function function = ObjectUtils.tryCast(myFragment.getScopeHolder(), Function.class);

    return StringUtil.notNullize(PhpExtractMethodHandler.getReturnTypePresentation(myProject, type, function));
  }

  public boolean isPassOutputByReference() {
    return myOutputByParametersRadioButton.isSelected();
  }

  @Override
  public boolean isReplaceBreakContinueWithReturn() {
    return myReplaceBreakContinueWithReturnCheckBox.isSelected();
  }

  @Override
  public boolean generatePhpDoc() {
    return myGeneratePhpDoc.isSelected();
  }

  @NotNull
  public Set<PhpPsiElement> getOutputVariables() {
    return myOutputVariables;
  }

  @NotNull
  public Set<PhpPsiElement> getInputVariables() {
    return myInputVariables;
  }

  @Override
  public void show() {
    super.show();
    collectStatistics();
  }

  private void collectStatistics() {
    final List<EventPair<?>> data = new ArrayList<>();

    boolean isExtractMethod = myDefaultVisibility != null;
    data.add(PhpExtractMethodDialogOptionsLogger.IS_EXTRACT_FUNCTION.with(!isExtractMethod));
    data.add(PhpExtractMethodDialogOptionsLogger.RENAMED.with(!ArrayUtil.contains(getName(), myNameSuggestions)));

    if (myDeclareStaticCheckBox.isVisible() && myDeclareStaticCheckBox.isEnabled()) {
      data.add(PhpExtractMethodDialogOptionsLogger.MAKE_STATIC.with(myDeclareStaticCheckBox.isSelected()));
    }

    data.add(PhpExtractMethodDialogOptionsLogger.GENERATE_DOC.with(myGeneratePhpDoc.isSelected()));

    if (myOutputVariablesPanel.isVisible()) {
      data.add(PhpExtractMethodDialogOptionsLogger.OUTPUT_BY_PARAMETER_REF.with(myOutputByParametersRadioButton.isSelected()));
    }

    if (myFoldParametersCheckBox.isVisible()) {
      data.add(PhpExtractMethodDialogOptionsLogger.FOLD_PARAMETERS.with(myFoldParametersCheckBox.isSelected()));
    }

    if (myDuplicatesCheckBox.isVisible()) {
      data.add(PhpExtractMethodDialogOptionsLogger.REPLACE_DUPLICATES.with(myDuplicatesCheckBox.isSelected()));
    }

    if (myTransformationOptionsPanel.isVisible()) {
      data.add(PhpExtractMethodDialogOptionsLogger.REPLACE_BREAK_CONTINUE.with(myReplaceBreakContinueWithReturnCheckBox.isSelected()));
    }

    if (isExtractMethod) {
      data.add(PhpExtractMethodDialogOptionsLogger.VISIBILITY_CHANGED.with(myDefaultVisibility != getVisibility()));
    }

    List<PhpExtractMethodParameterInfo> newParams = getParameters();
    if (!myParameters.isEmpty()) {
      boolean renamed = ContainerUtil.exists(newParams, PhpExtractMethodParameterInfo::nameWasChanged);
      boolean initializerChanged = ContainerUtil.exists(newParams, PhpExtractMethodParameterInfo::initializerWasChanged);
      boolean typeChanged = ContainerUtil.exists(newParams, PhpExtractMethodParameterInfo::typeWasChanged);
      data.add(PhpExtractMethodDialogOptionsLogger.PARAMS_RENAMED.with(renamed));
      data.add(PhpExtractMethodDialogOptionsLogger.PARAMS_INITIALIZER_CHANGED.with(initializerChanged));
      data.add(PhpExtractMethodDialogOptionsLogger.PARAMS_TYPE_CHANGED.with(typeChanged));
    }
    if (myParameters.size() > 1) {
      boolean reordered = false;
      for (Pair<PhpExtractMethodParameterInfo, PhpExtractMethodParameterInfo> newToOld : ContainerUtil.zip(newParams, myParameters)) {
        if (!newToOld.first.getName().equals(newToOld.second.getName())) {
          reordered = true;
          break;
        }
      }
      data.add(PhpExtractMethodDialogOptionsLogger.PARAMS_REORDERED.with(reordered));
    }

    data.add(PhpExtractMethodDialogOptionsLogger.REFACTORING_APPLIED.with(isOK()));
    data.add(PhpExtractMethodDialogOptionsLogger.CONTEXT.with(myContext));

    PhpExtractMethodDialogOptionsLogger.DIALOG_CLOSED.log(myProject, data);
  }

  @NotNull
  public static List<PhpExtractMethodParameterInfo> getParameterItems(@NotNull final PhpExtractMethodCodeFragment fragment,
                                                                      @NotNull final Set<PhpPsiElement> inputVariables,
                                                                      @NotNull final Set<PhpPsiElement> outputVariables,
                                                                      @NotNull final PhpParametersFolder parameterFolder) {
    final Set<String> outputVariablesNames = ContainerUtil.map2Set(outputVariables, NavigationItem::getName);
    final List<PhpExtractMethodParameterInfo> parameterInfos = new ArrayList<PhpExtractMethodParameterInfo>();

    final Set<CharSequence> addedVariables = new HashSet<>();
    final PhpScopeHolder scopeHolder = fragment.getScopeHolder();

    for (PhpPsiElement inputVariable : inputVariables) {
      final String name = StringUtil.notNullize(inputVariable.getName());
      if (addedVariables.add(name)) {
        final PhpExtractMethodParameterInfo.ParameterType parameterType =
          outputVariablesNames.contains(name)
          ? PhpExtractMethodParameterInfo.ParameterType.RETURN_BY_REF_OR_VALUE
          : PhpExtractMethodParameterInfo.ParameterType.NOT_FOR_RETURN;
        Project project = inputVariable.getProject();
        String typeHint = PhpAddMethodDeclarationQuickFix.createTypeHint(PhpLanguageLevel.current(project),
                                                                         new PhpType().add(inputVariable).global(project), scopeHolder,
                                                                         false,
                                                                         PhpLanguageFeature.UNION_TYPES.isSupported(project));
        parameterInfos.add(
          new PhpExtractMethodParameterInfo(parameterType, typeHint, name, false, inputVariable)
        );
      }
    }

    for (PhpPsiElement outputVariable : outputVariables) {
      final String name = StringUtil.notNullize(outputVariable.getName());

      if (!addedVariables.contains(name)) {
        parameterInfos.add(
          new PhpExtractMethodParameterInfo(PhpExtractMethodParameterInfo.ParameterType.RETURN_BY_REF, "", name, true, null)
        );
      }
    }


    parameterFolder.foldParametersIfNeeded(fragment, inputVariables, parameterInfos);

    return ContainerUtil.filter(parameterInfos, parameterInfo -> !parameterFolder.isParameterSafeToDelete(fragment, parameterInfo));
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void setupUI() {
    createUIComponents();
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myTopPanel = new JPanel();
    myTopPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(myTopPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                               GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                               GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myNamePanel = new JPanel();
    myNamePanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myTopPanel.add(myNamePanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                    GridConstraints.SIZEPOLICY_WANT_GROW,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                    null, null));
    final JBLabel jBLabel1 = new JBLabel();
    loadLabelText(jBLabel1, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.name"));
    myNamePanel.add(jBLabel1, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                  GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDeclareStaticCheckBox = new JCheckBox();
    loadButtonText(myDeclareStaticCheckBox, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.declare.static"));
    myNamePanel.add(myDeclareStaticCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                 GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myGeneratePhpDoc = new JCheckBox();
    myGeneratePhpDoc.setSelected(false);
    loadButtonText(myGeneratePhpDoc, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.generate.php.doc"));
    myNamePanel.add(myGeneratePhpDoc, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myNameTextFieldPanel = new JPanel();
    myNameTextFieldPanel.setLayout(new BorderLayout(0, 0));
    myNamePanel.add(myNameTextFieldPanel, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER,
                                                              GridConstraints.FILL_HORIZONTAL,
                                                              GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                              GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myFoldParametersCheckBox = new JBCheckBox();
    myFoldParametersCheckBox.setSelected(true);
    loadButtonText(myFoldParametersCheckBox, DynamicBundle.getBundle("messages/RefactoringBundle", PhpExtractMethodDialog.class)
      .getString("declare.folded.parameters"));
    myNamePanel.add(myFoldParametersCheckBox, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                  GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myVisibilityPanel = new JPanel();
    myVisibilityPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myVisibilityPanel.putClientProperty("BorderFactoryClass", "");
    myTopPanel.add(myVisibilityPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final Spacer spacer1 = new Spacer();
    myVisibilityPanel.add(spacer1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                       GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final Spacer spacer2 = new Spacer();
    myVisibilityPanel.add(spacer2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                       GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                       null, null));
    myPublicRadioButton = new JRadioButton();
    loadButtonText(myPublicRadioButton, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.public"));
    myVisibilityPanel.add(myPublicRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myProtectedRadioButton = new JRadioButton();
    loadButtonText(myProtectedRadioButton, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.protected"));
    myVisibilityPanel.add(myProtectedRadioButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                      GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                      GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPrivateRadioButton = new JRadioButton();
    loadButtonText(myPrivateRadioButton, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.private"));
    myVisibilityPanel.add(myPrivateRadioButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                    GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel2 = new JBLabel();
    loadLabelText(jBLabel2, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.visibility"));
    myVisibilityPanel.add(jBLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                        null));
    mySignaturePreviewPanel = new JPanel();
    mySignaturePreviewPanel.setLayout(new BorderLayout(0, 0));
    mySignaturePreviewPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
    panel1.add(mySignaturePreviewPanel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                            GridConstraints.SIZEPOLICY_WANT_GROW,
                                                            null, null, null));
    mySignaturePreviewPanel.setBorder(
      IdeBorderFactory.PlainSmallWithoutIndent.createTitledBorder(null, DynamicBundle.getBundle("messages/PhpBundle",
                                                                                                PhpExtractMethodDialog.class)
        .getString("PhpExtractMethodDialog.signature.preview"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                                                                  null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.setVisible(true);
    panel2.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
    panel1.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel2.setBorder(IdeBorderFactory.PlainSmallWithoutIndent.createTitledBorder(null, DynamicBundle.getBundle("messages/PhpBundle",
                                                                                                               PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.parameters"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBScrollPane jBScrollPane1 = new JBScrollPane();
    panel3.add(jBScrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                  GridConstraints.SIZEPOLICY_WANT_GROW,
                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                  GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                                                  null));
    final JBTable jBTable1 = myParametersTable;
    jBTable1.setShowVerticalLines(true);
    jBTable1.setToolTipText(DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
                              .getString("refactoring.extract.method.tooltip"));
    jBScrollPane1.setViewportView(jBTable1);
    myTransformationOptionsPanel = new JPanel();
    myTransformationOptionsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myTransformationOptionsPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(myTransformationOptionsPanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                 null, null, null));
    myTransformationOptionsPanel.setBorder(
      IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, DynamicBundle.getBundle("messages/PhpBundle",
                                                                                             PhpExtractMethodDialog.class)
        .getString("PhpExtractMethodDialog.transformation.options"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                                                               null, null));
    myReplaceBreakContinueWithReturnCheckBox = new JCheckBox();
    loadButtonText(myReplaceBreakContinueWithReturnCheckBox, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.replace.tail.break.continue.with.return"));
    myTransformationOptionsPanel.add(myReplaceBreakContinueWithReturnCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                                                   GridConstraints.FILL_NONE,
                                                                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                                                   GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                                                   GridConstraints.SIZEPOLICY_FIXED, null,
                                                                                                   null, null));
    myOutputVariablesPanel = new JPanel();
    myOutputVariablesPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myOutputVariablesPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(myOutputVariablesPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           null, null, null));
    myOutputVariablesPanel.setBorder(
      IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, DynamicBundle.getBundle("messages/PhpBundle",
                                                                                             PhpExtractMethodDialog.class)
        .getString("PhpExtractMethodDialog.output.variables"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                                                               null, null));
    final JBScrollPane jBScrollPane2 = new JBScrollPane();
    myOutputVariablesPanel.add(jBScrollPane2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                                  GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                                  GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                  null, null, null));
    final javax.swing.JTextArea textArea1 = new javax.swing.JTextArea();
    myOutputVariablesArea = textArea1;
    textArea1.setColumns(10);
    textArea1.setEditable(false);
    textArea1.setRows(1);
    textArea1.setText("");
    textArea1.setWrapStyleWord(true);
    jBScrollPane2.setViewportView(textArea1);
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myOutputVariablesPanel.add(panel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           null, null, null));
    final javax.swing.JLabel label1 = new javax.swing.JLabel();
    loadLabelText(label1, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.return.output.through"));
    panel4.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer3 = new Spacer();
    panel4.add(spacer3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myOutputByReturnRadioButton = new JRadioButton();
    loadButtonText(myOutputByReturnRadioButton, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.return.output.through.return"));
    panel4.add(myOutputByReturnRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myOutputByParametersRadioButton = new JRadioButton();
    loadButtonText(myOutputByParametersRadioButton, DynamicBundle.getBundle("messages/PhpBundle", PhpExtractMethodDialog.class)
      .getString("PhpExtractMethodDialog.return.output.through.ref.parameters"));
    panel4.add(myOutputByParametersRadioButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                    GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myDuplicatesPanel = new JPanel();
    myDuplicatesPanel.setLayout(new BorderLayout(0, 0));
    panel1.add(myDuplicatesPanel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                      GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                                      null, null));
    myDuplicatesCheckBox = new JBCheckBox();
    myDuplicatesCheckBox.setSelected(true);
    myDuplicatesPanel.add(myDuplicatesCheckBox, BorderLayout.CENTER);
    ButtonGroup buttonGroup1;
    buttonGroup1 = new ButtonGroup();
    buttonGroup1.add(myPublicRadioButton);
    buttonGroup1.add(myProtectedRadioButton);
    buttonGroup1.add(myPrivateRadioButton);
    buttonGroup1 = new ButtonGroup();
    buttonGroup1.add(myOutputByReturnRadioButton);
    buttonGroup1.add(myOutputByParametersRadioButton);
  }

  private void loadLabelText(JLabel component, String text) {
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

  private void loadButtonText(AbstractButton component, String text) {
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
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
