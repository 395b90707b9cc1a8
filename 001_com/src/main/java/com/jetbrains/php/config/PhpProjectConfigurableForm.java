/*
 * Builds and drives the PHP project settings form: a language level row, an interpreter section,
 * and four tabs for include paths, runtime extensions, analysis options and Composer files.
 * reset() copies values from the project's configuration services into the widgets, isModified()
 * compares widget values against those services, and apply() writes them back. Extensions appear
 * as a checkbox tree grouped by category, with check states read and written by extension name.
 * The tree is rebuilt from library roots whenever the stubs path changes. Listeners, the
 * interpreter form and the help tooltip are released through the Disposable passed to the
 * constructor.
 */
package com.jetbrains.php.config;

import com.google.common.collect.ImmutableMap;
import com.intellij.DynamicBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.HelpTooltip;
import com.intellij.ide.util.TreeChooser;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TableUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.TreeTraversal;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.composer.ComposerConfigurationDialog;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.include.path.PhpIncludePathsView;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.library.PhpExtensionsDetectorKt;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.util.ConfigurableForm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpProjectConfigurableForm implements ConfigurableForm {

  private JPanel myMainPanel;
  private JBTabbedPane myTabbedPane;
  private JPanel myIncludePathPanel;
  private final PhpIncludePathsView myIncludePathView;
  private PhpLanguageLevelComboBox myLanguageLevelComboBox;
  private JPanel myInterpreterPanel;
  private final CheckboxTree myExtensionTree;
  /**
   * Root of the extension tree. Category nodes hang under it, and only the leaves under those
   * categories are extensions. It is rebuilt in place by buildExtensionTree, so other code should
   * hold on to this node rather than to its children.
   */
  final @NotNull CheckedTreeNode myExtensionTreeRoot;
  /**
   * Single-column table of unchecked exception class names. Each row is a mutable Ref, so an
   * in-place edit rewrites the stored string directly.
   */
  private final TableView<Ref<String>> myUncheckedExceptionsTable = new TableView<>();
  private final TableView<PhpCustomFormatFunction> myCustomFormatFunctionsTable = new TableView<>();
  private ContextHelpLabel myLanguageLevelHelpLabel;
  private JPanel phpRuntimePanel;
  private JPanel phpAnalysisPanel;
  private JPanel myComposerConfigsPanel;
  private final PhpComposerFilesView myComposerFilesView;
  final PhpRuntimeTab phpRuntimeTab;
  private final PhpAnalysisTab phpAnalysisTab;
  private final PhpInterpreterConfigurationForm myInterpreterConfigurationForm;
  /**
   * Warns before the call-tree depth is raised above 1. It is created in
   * initCallTreeAnalysisDepthCombo but only attached by setCallTreeAnalysisDepthIndexWithoutEvent,
   * so it has no effect until that method has run at least once, as reset() does.
   */
  private ItemListener myCallTreeAnalysisDepthItemListener;
  final @NotNull Project myProject;

  /**
   * Maps each known extension name to its category. Names that are missing from it fall into the
   * OTHERS category when the tree is built.
   */
  private static final Map<String, PhpExtensionsManager.ExtensionCategory> EXTENSION_TO_CATEGORY;
  static {
    // Guava's ImmutableMap builder throws on duplicate keys when built. An extension name listed
    // under two categories would therefore make this class fail to initialise.
    ImmutableMap.Builder<String, PhpExtensionsManager.ExtensionCategory> builder = ImmutableMap.builder();
    var manager = PhpExtensionsManager.getHolderInstance();
    for (PhpExtensionsManager.ExtensionCategory category : PhpExtensionsManager.ExtensionCategory.values()) {
      for (String name : manager.getAllExtensionsNames(category)) {
        builder.put(name, category);
      }
    }
    EXTENSION_TO_CATEGORY = builder.build();
  }

  /**
   * Logs a tab only when its index is below the number of Tabs enum constants. This relies on the
   * enum listing tabs in the same order that $$$setupUI$$$ adds them.
   */
  private void logSelectedTab() {
    PhpProjectConfigurableFormCollector.Tabs[] tabs = PhpProjectConfigurableFormCollector.Tabs.values();
    int selectedIndex = myTabbedPane.getSelectedIndex();
    if (selectedIndex < tabs.length) {
      PhpProjectConfigurableFormCollector.logSelectedTab(tabs[selectedIndex]);
    }
  }

  /**
   * @param label the title of the tab to open
   */
  public void openTab(@NotNull @Nls String label) {
    // Matches titles exactly and selects the first tab with that title. If no title matches, the
    // current selection is left unchanged.
    int count = myTabbedPane.getTabCount();
    for (int i = 0; i < count; i++) {
      if (label.equals(myTabbedPane.getTitleAt(i))) {
        myTabbedPane.setSelectedIndex(i);
        return;
      }
    }
  }

  /**
   * Configures the table with one editable, headerless column whose values are read from and
   * written to Ref objects. It returns a toolbar decorator with an add action, and the caller
   * builds the panel from that decorator.
   */
  public static @NotNull ToolbarDecorator initClassesTable(@NotNull Project project,
                                                           @NotNull TableView<Ref<String>> table,
                                                           @NotNull TreeChooser.Filter<? super PhpClass> classFilter) {
    table.setModelAndUpdateColumns(new ListTableModel<Ref<String>>(new ColumnInfo<Ref<String>, String>("") {
      final TableCellRenderer myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull JTable table,
                                             Object value,
                                             boolean selected,
                                             boolean hasFocus,
                                             int row,
                                             int column) {
          if (value instanceof String) {
            append((String)value);
          }
        }
      };

      @Override
      public String valueOf(Ref<String> stringRef) {
        return stringRef.get();
      }

      @Override
      public boolean isCellEditable(Ref<String> o) {
        return true;
      }

      @Override
      public void setValue(Ref<String> o, String aValue) {
        o.set(aValue);
      }

      @Override
      public TableCellRenderer getRenderer(Ref<String> o) {
        return myRenderer;
      }
    }));
    table.setTableHeader(null);
    ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(table, null).disableUpDownActions();
    // The default project gets a plain add action that inserts a row containing a single
    // backslash, which the user edits into a class name. Other projects pick the class from a
    // class chooser dialog instead.
    if (project.isDefault()) {
      toolbarDecorator.setAddAction(button -> addToTable("\\", table));
    }
    else {
      toolbarDecorator
        .setAddAction(button -> {
          // The names already in the table are captured when Add is clicked. This keeps the
          // chooser from offering a class that is already in the list, and classFilter narrows the
          // choice further.
          Set<String> classFqns = getClassFqns(table);
          TreeChooser.Filter<PhpClass> phpClassFilter = clazz -> !classFqns.contains(clazz.getFQN()) && classFilter.isAccepted(clazz);
          var dialog = new PhpTreeClassChooserDialog(PhpBundle.message("choose.class"), project, phpClassFilter);
          if (dialog.showAndGet()) {
            addToTable(dialog.getSelected().getFQN(), table);
          }
        })
        .setAddActionName(PhpBundle.message("add.class"))
        .setAddIcon(AllIcons.General.Add);
    }
    return toolbarDecorator;
  }

  /**
   * Builds the custom format function list with add and edit actions that open
   * PhpCustomFormatFunctionsChooserDialog. Each row holds the whole PhpCustomFormatFunction
   * object, and the renderer formats it.
   */
  private JPanel createCustomFormatFunctionPanel() {
    myCustomFormatFunctionsTable.setShowGrid(false);
    myCustomFormatFunctionsTable.setTableHeader(null);
    myCustomFormatFunctionsTable.setIntercellSpacing(JBUI.emptySize());
    myCustomFormatFunctionsTable.setModelAndUpdateColumns(new ListTableModel<>(
      new ColumnInfo<PhpCustomFormatFunction, PhpCustomFormatFunction>("") {
        final TableCellRenderer myRenderer = new ColoredTableCellRenderer() {
          @Override
          protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
            // Renders the namespace, then the class part when there is one, then the function
            // name. A positive format parameter index is appended in bold: for index 2 the cell
            // ends with ":2", while index 0 adds nothing.
            if (value instanceof PhpCustomFormatFunction formatFunction) {
              append(formatFunction.getNamespaceName());
              if (formatFunction.getClassName() != null) {
                append(PhpBundle.message("02", formatFunction.getClassName()));
              }
              append(formatFunction.getFunctionName());
              if (formatFunction.getFormatParameterIndex() > 0) {
                append(":" + formatFunction.getFormatParameterIndex(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
              }
              setIcon(formatFunction.isMethod() ? PhpIcons.METHOD : PhpIcons.FUNCTION);
            }
          }
        };

        @Override
        public @NotNull PhpCustomFormatFunction valueOf(PhpCustomFormatFunction function) {
          return function;
        }

        @Override
        public @NotNull TableCellRenderer getRenderer(PhpCustomFormatFunction function) {
          return myRenderer;
        }
      }));
    return ToolbarDecorator.createDecorator(myCustomFormatFunctionsTable, null)
      .disableUpDownActions()
      .setAddActionName(PhpBundle.message("add.custom.format.function"))
      .setAddAction(button -> {
        // Adds the chosen function as the last row and selects it. Nothing is added if the dialog
        // is cancelled or returns no selection.
        var dialog = new PhpCustomFormatFunctionsChooserDialog(myProject, PhpBundle.message("add.custom.format.function1"));
        if (dialog.showAndGet()) {
          PhpCustomFormatFunction selected = dialog.getSelected();
          if (selected != null) {
            ListTableModel<PhpCustomFormatFunction> model = myCustomFormatFunctionsTable.getListTableModel();
            model.addRow(selected);
            myCustomFormatFunctionsTable.setRowSelectionInterval(model.getRowCount() - 1, model.getRowCount() - 1);
          }
        }
      }).setEditAction(button -> {
        // The edited function is swapped into the selected row's position. For rows [A, B, C] with
        // row 1 selected, the result B' is appended to give [A, B, C, B']. Rows 1 and 3 are then
        // exchanged to give [A, B', C, B], and the last row is removed, leaving [A, B', C].
        PhpCustomFormatFunction format = myCustomFormatFunctionsTable.getSelectedObject();
        int selectedRow = myCustomFormatFunctionsTable.getSelectedRow();
        var dialog = new PhpCustomFormatFunctionsChooserDialog(myProject, PhpBundle.message("edit.custom.format.function"), format);
        if (dialog.showAndGet()) {
          ListTableModel<PhpCustomFormatFunction> model = myCustomFormatFunctionsTable.getListTableModel();
          model.addRow(dialog.getSelected());
          int lastRow = model.getRowCount() - 1;
          model.exchangeRows(selectedRow, lastRow);
          model.removeRow(lastRow);
          myCustomFormatFunctionsTable.setRowSelectionInterval(selectedRow, selectedRow);
        }
      }).createPanel();
  }

  /**
   * Absolute paths are returned unchanged. A relative path is joined to the project base directory
   * and canonicalised, so "src/../lib" under "/work/app" becomes "/work/app/lib". If the project
   * has no base directory, the relative path is returned as is.
   */
  static @NotNull @NlsSafe String doExpandPath(@NotNull String path, @NotNull Project project) {
    // relative path - means it is a project-dir path
    return FileUtil.isAbsolute(path) ? path : Optional.ofNullable(project.getBaseDir())
      .map(baseDir -> FileUtil.toCanonicalPath(baseDir.getPath() + '/' + path))
      .orElse(path);
  }

  public PhpProjectConfigurableForm(@NotNull Project project, boolean tuneVisually, Disposable disposable) {
    // Must run first, because it creates the panels and the help label that the rest of the
    // constructor fills in or registers.
    $$$setupUI$$$();
    myProject = project;
    final PhpProjectWorkspaceConfiguration.State state = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    myInterpreterConfigurationForm = PhpInterpreterFormProvider.createForm(project, state);
    myInterpreterPanel.setLayout(new BorderLayout());
    myInterpreterPanel.add(myInterpreterConfigurationForm.getMainComponent(), BorderLayout.CENTER);

    myIncludePathView = new PhpIncludePathsView(project);
    myIncludePathPanel.add(myIncludePathView.getComponent());

    // The root node is created before the tree and the runtime tab because both wrap it. The tree
    // must exist before buildExtensionTree can reload its model.
    myExtensionTreeRoot = new CheckedTreeNode("PHP Runtime");
    myExtensionTree = new PhpExtensionTree(this, new PhpExtensionTreeCellRenderer(this), myExtensionTreeRoot);
    myExtensionTree.setRootVisible(true);
    myExtensionTree.setVisibleRowCount(10);

    phpRuntimeTab = new PhpRuntimeTab(myExtensionTree);
    phpRuntimePanel.add(phpRuntimeTab.panel);

    buildExtensionTree();
    // Expands one level below the root so that the category nodes show their extensions.
    TreeUtil.expand(myExtensionTree, 1);

    phpRuntimeTab.myExtensionsValidationLabel.setVisible(false);

    myExtensionTree.addCheckboxTreeListener(new PhpExtensionTreeCheckListener(this));

    // Syncing uses only the phpinfo already cached for the selected interpreter. With no cached
    // data, the click does nothing.
    phpRuntimeTab.mySyncExtensionsWithInterpreterButton.addActionListener(e -> {
      String interpreterName = myInterpreterConfigurationForm.getInterpreterName();
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreterName);
      if (phpInfo != null) {
        PhpExtensionsDetectorKt.detectAndApply(project, this, phpInfo, phpRuntimeTab.mySyncExtensionsWithInterpreterButton);
      }
    });

    // Keeps the sync button enabled only while cached phpinfo exists for the newly chosen
    // interpreter.
    myInterpreterConfigurationForm.addInterpreterListener(e -> {
      String interpreterName = myInterpreterConfigurationForm.getInterpreterName();
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreterName);
      phpRuntimeTab.mySyncExtensionsWithInterpreterButton.setEnabled(phpInfo != null);
    });

    var stubsPathDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
      .withTitle(PhpBundle.message("PhpProjectConfigurable.select.default.stubs.path.title"))
      .withDescription(PhpBundle.message("PhpProjectConfigurable.select.default.stubs.path.description"));
    phpRuntimeTab.myDefaultStubsPath.addActionListener(
      new ComponentWithBrowseButton.BrowseFolderActionListener<>(phpRuntimeTab.myDefaultStubsPath, project, stubsPathDescriptor,
                                                                 TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));

    logSelectedTab();
    // Index 1 is the PHP Runtime tab, the second tab added in $$$setupUI$$$. Opening it with an
    // empty stubs path collapses the stubs path row.
    myTabbedPane.addChangeListener(e -> {
      logSelectedTab();
      if (myTabbedPane.getSelectedIndex() == 1 && phpRuntimeTab.myDefaultStubsPath.getText().isEmpty()) {
        phpRuntimeTab.defaultStubsPathRow.setExpanded(false);
      }
    });

    // Only classes that PhpThrownExceptionsAnalyzer treats as exceptions can be picked as
    // unchecked exceptions.
    ToolbarDecorator uncheckedExceptionsToolbarDecorator = initClassesTable(myProject, myUncheckedExceptionsTable,
                                                                            phpClass -> PhpThrownExceptionsAnalyzer.isException(
                                                                              phpClass.getFQN(), PhpIndex.getInstance(myProject)));
    myUncheckedExceptionsTable.setShowGrid(false);
    myUncheckedExceptionsTable.getEmptyText().setText(PhpBundle.message("all.exceptions.considered.checked"));

    // The analysis tab is built from the exceptions panel and the format functions panel. It must
    // exist before initCallTreeAnalysisDepthCombo, which fills its depth combo box.
    phpAnalysisTab = new PhpAnalysisTab(uncheckedExceptionsToolbarDecorator.createPanel(), createCustomFormatFunctionPanel());
    phpAnalysisPanel.add(phpAnalysisTab.panel);

    var rootPathDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
      .withTitle(PhpBundle.message("PhpProjectConfigurable.select.document.root.path.title"))
      .withDescription(PhpBundle.message("PhpProjectConfigurable.select.document.root.path.description"));
    phpAnalysisTab.myDocumentRootPath.addActionListener(
      new PhpDocumentRootBrowseListener(this, phpAnalysisTab.myDocumentRootPath, project, rootPathDescriptor,
                                        TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));

    initCallTreeAnalysisDepthCombo();

    myComposerFilesView = new PhpComposerFilesView(myProject, disposable);
    myComposerConfigsPanel.add(myComposerFilesView.getComponent());

    myLanguageLevelComboBox.setMinimumAndPreferredWidth(350);
    if (tuneVisually) {
      myInterpreterConfigurationForm.myInterpreterComboBox.setTextFieldPreferredWidth(38);
      myTabbedPane.setPreferredSize(new JBDimension(-1, 250));
    }

    JComponent component = getComponent();
    ComponentAdapter componentAdapter = new PhpProjectConfigurableFormShowListener(this);
    component.addComponentListener(componentAdapter);
    // Each registration undoes one piece of setup when the disposable is disposed: the show
    // listener, the interpreter form and the help tooltip.
    Disposer.register(disposable, () -> component.removeComponentListener(componentAdapter));
    Disposer.register(disposable, myInterpreterConfigurationForm);
    Disposer.register(disposable, () -> {
      HelpTooltip.dispose(myLanguageLevelHelpLabel);
    });
  }


  /**
   * When Composer keeps the language level in sync, the combo box is locked and the help label
   * explains why. Otherwise the combo box is editable and the label is hidden.
   */
  final void validate() {
    boolean isSynced = ComposerDataService.getInstance(myProject).syncLanguageLevel();
    myLanguageLevelComboBox.setEnabled(!isSynced);
    myLanguageLevelHelpLabel.setVisible(isSynced);
  }

  private void buildExtensionTree() {
    // Old nodes are removed first, so a rebuild after a stubs path change holds only the current
    // library roots. Their check states are lost, and callers restore them with setExtensions.
    myExtensionTreeRoot.removeAllChildren();

    final Map<PhpExtensionsManager.ExtensionCategory, CheckedTreeNode> nodeMap = new LinkedHashMap<>();
    // LinkedHashMap keeps category nodes in enum order. Because every category is added here up
    // front, the lookup a few lines below never returns null.
    Arrays.stream(PhpExtensionsManager.ExtensionCategory.values()).forEach(v -> nodeMap.put(v, new CheckedTreeNode(v.getName())));

    final Set<VirtualFile> extensions = PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(myProject);
    // Extensions are sorted by file name, ignoring case, so each category lists its leaves
    // alphabetically.
    final List<VirtualFile> sortedExtensions = ContainerUtil.sorted(extensions, Comparator.comparing(VirtualFile::getName,
                                                                                                    String::compareToIgnoreCase));

    for (VirtualFile extensionFile : sortedExtensions) {
      final String extension = extensionFile.getName();
      var category = EXTENSION_TO_CATEGORY.getOrDefault(extension, PhpExtensionsManager.ExtensionCategory.OTHERS);
      nodeMap.get(category).add(new CheckedTreeNode(extension));
    }

    // Categories with no extensions are leaves and are left out, so no empty category nodes
    // appear.
    for (CheckedTreeNode categoryNode : nodeMap.values()) {
      if (!categoryNode.isLeaf()) {
        myExtensionTreeRoot.add(categoryNode);
      }
    }

    ((DefaultTreeModel)myExtensionTree.getModel()).reload();
  }

  private void initCallTreeAnalysisDepthCombo() {
    // Offers depths 0 to 3. Each index equals its value, which lets code pass a depth straight to
    // setSelectedIndex.
    Integer[] depths = IntStream.rangeClosed(0, 3).boxed().toArray(Integer[]::new);
    phpAnalysisTab.myCallTreeAnalysisDepth.setModel(new DefaultComboBoxModel<>(depths));

    myCallTreeAnalysisDepthItemListener = new ItemListener() {
      private int prev;

      @Override
      public void itemStateChanged(ItemEvent e) {
        // For a DESELECTED event the item is the old value and is stored in prev. The following
        // SELECTED event carries the new value. Going from 1 to 2 gives prev 1 and new 2, which is
        // an increase above 1, so the warning appears. Going from 3 to 2, or from 0 to 1, does not
        // ask.
        int newSelection = (Integer)e.getItem();
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          prev = newSelection;
        }
        else if (e.getStateChange() == ItemEvent.SELECTED && newSelection > prev && newSelection > 1) {
          boolean proceed =
            MessageDialogBuilder.okCancel(PhpBundle.message("phpdoc.code.style.throws.analysis.depth.performance.note.title"),
                                          PhpBundle.message("phpdoc.code.style.throws.analysis.depth.performance.note.message"))
              .yesText(PhpBundle.message("proceed"))
              .icon(Messages.getWarningIcon())
              .ask(myProject);

          if (!proceed) {
            // Restores the old depth with the listener detached, so that the rollback does not
            // trigger another prompt.
            setCallTreeAnalysisDepthIndexWithoutEvent(prev);
          }
        }
      }
    };
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myMainPanel;
  }

  public @Nullable String getInterpreterName() {
    return myInterpreterConfigurationForm.getInterpreterName();
  }

  public @NotNull PhpLanguageLevel getLanguageLevel() {
    return myLanguageLevelComboBox.getLanguageLevel();
  }

  public @NotNull String getDefaultStubsPath() {
    return phpRuntimeTab.myDefaultStubsPath.getText();
  }

  public @NotNull String getDocumentRootPath() {
    return phpAnalysisTab.myDocumentRootPath.getText();
  }

  /**
   * Adds a row for the given name and opens it for editing. If the model did not grow, it returns
   * without touching the editor or the selection.
   */
  private static void addToTable(@NotNull String path, @NotNull TableView<Ref<String>> table) {
    final ListTableModel<Ref<String>> tableModel = table.getListTableModel();

    // Any open cell edit is committed first, so the pending text is not lost when rows change.
    TableUtil.stopEditing(table);
    int rowCount = table.getRowCount();
    tableModel.addRows(PhpDebugUtil.wrap(List.of(path)));
    if (rowCount == table.getRowCount()) {
      return;
    }

    final int index = tableModel.getRowCount() - 1;
    table.editCellAt(index, 0);
    table.setRowSelectionInterval(index, index);
    table.setColumnSelectionInterval(0, 0);
    table.getParent().repaint();
    // The editor only exists if editCellAt succeeded. Its focus request waits until focus settles,
    // so it is not overridden by focus changes still pending.
    final Component editor = table.getEditorComponent();
    if (editor != null) {
      final Rectangle bounds = editor.getBounds();
      table.scrollRectToVisible(bounds);
      IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance().requestFocus(editor, true));
    }
  }


  @Override
  public boolean isModified() {
    // Each setting is checked in turn and the first difference returns true. Every check made in
    // apply() is covered here, so that the Apply button reflects unsaved edits.
    if (myInterpreterConfigurationForm.isModified()) {
      return true;
    }

    final PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);

    // Extension maps are compared only after passing each through getExtensionsWithoutDefault.
    if (!PhpRuntimeConfiguration.getExtensionsWithoutDefault(getExtensions()).equals(PhpRuntimeConfiguration.getExtensionsWithoutDefault(runtimeConfiguration.getExtensions()))) {
      return true;
    }
    if (!getDefaultStubsPath().equals(runtimeConfiguration.getDefaultStubsPath())) {
      return true;
    }
    if (!getDocumentRootPath().equals(runtimeConfiguration.getDocumentRootPath())) {
      return true;
    }

    final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(myProject);
    if (myLanguageLevelComboBox.getSelectedItem() != facade.getLanguageLevel()) {
      return true;
    }
    if (myIncludePathView.isModified()) {
      return true;
    }

    final PhpAnalysisConfiguration server = PhpAnalysisConfiguration.getInstance(myProject);
    if (server.getCallTreeAnalysisDepth() != getCallTreeAnalysisDepth()) {
      return true;
    }
    if (!getUncheckedExceptions().equals(server.getUncheckedExceptions())) {
      return true;
    }
    if (getSkipConstantParams() != server.getSkipConstantParams()) {
      return true;
    }
    if (!getCustomFormatFunctions().equals(PhpCustomFormatFunctionsConfiguration.getInstance(myProject).getFunctions())) {
      return true;
    }
    if (myComposerFilesView.isModified()) {
      return true;
    }
    return false;
  }

  @Override
  public void apply() {
    myInterpreterConfigurationForm.apply();

    PhpProjectConfigurationFacade.getInstance(myProject).setLanguageLevel(getLanguageLevel());

    final PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);

    // A changed stubs path can change the set of library roots, so the new path is stored and the
    // tree is rebuilt before saving, and the user's checks are carried over by name.
    if (!getDefaultStubsPath().equals(runtimeConfiguration.getDefaultStubsPath())) {
      // The check states are read before the rebuild, because buildExtensionTree discards the old
      // nodes.
      final Map<String, Boolean> extensions = getExtensions();
      runtimeConfiguration.setDefaultStubsPath(getDefaultStubsPath());
      buildExtensionTree();
      setExtensions(extensions);
    }

    runtimeConfiguration.setExtensions(getExtensions());
    runtimeConfiguration.setDefaultStubsPath(getDefaultStubsPath());
    runtimeConfiguration.setDocumentRootPath(getDocumentRootPath());

    // The include path and Composer views save their own state through their apply() methods.
    myIncludePathView.apply();

    final PhpAnalysisConfiguration server = PhpAnalysisConfiguration.getInstance(myProject);
    server.setCallTreeAnalysisDepth(getCallTreeAnalysisDepth());
    server.setUncheckedExceptions(getUncheckedExceptions());
    server.setSkipConstantParams(getSkipConstantParams());

    PhpCustomFormatFunctionsConfiguration.getInstance(myProject).setCustomFormatFunctions(getCustomFormatFunctions());
    myComposerFilesView.apply();
  }

  /**
   * Returns the table model's live item list, not a copy.
   */
  private @NotNull List<PhpCustomFormatFunction> getCustomFormatFunctions() {
    return myCustomFormatFunctionsTable.getListTableModel().getItems();
  }

  /**
   * Collects one entry per leaf, keyed by the node's label and mapped to its checked state.
   * Category nodes that have children are skipped. Leaves are unique in practice because each file
   * name is placed in exactly one category.
   */
  public @NotNull Map<String, Boolean> getExtensions() {
    final Map<String, Boolean> extensions = new HashMap<>();

    TreeUtil.treeNodeTraverser(myExtensionTreeRoot)
      .traverse(TreeTraversal.POST_ORDER_DFS)
      .processEach(node -> {
        final CheckedTreeNode treeNode = (CheckedTreeNode)node;
        if (treeNode.isLeaf()) {
          extensions.put((String)treeNode.getUserObject(), treeNode.isChecked());
        }
        return true;
      });

    return extensions;
  }

  public int getCallTreeAnalysisDepth() {
    return (Integer)phpAnalysisTab.myCallTreeAnalysisDepth.getSelectedItem();
  }

  public boolean getSkipConstantParams() {
    return phpAnalysisTab.mySkipConstantParams.isSelected();
  }

  /**
   * Collected as a set, so duplicate rows collapse into one entry and row order is not kept.
   */
  public @NotNull Set<String> getUncheckedExceptions() {
    return getClassFqns(myUncheckedExceptionsTable);
  }

  private static @NotNull Set<String> getClassFqns(@NotNull TableView<Ref<String>> table) {
    return StreamEx.of(table.getListTableModel().getItems()).map(Ref::get).toSet();
  }

  @Override
  public void reset() {
    myInterpreterConfigurationForm.reset();

    final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(myProject);
    myLanguageLevelComboBox.setLanguageLevel(facade.getLanguageLevel());

    final PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);

    // The field still holds the previous stubs path at this point. A rebuild happens only when
    // that path differs from the stored one, and only after the rebuild is the field updated.
    if (!getDefaultStubsPath().equals(runtimeConfiguration.getDefaultStubsPath())) {
      buildExtensionTree();
    }
    // Loads the stored check states into the tree. Extensions missing from the stored map end up
    // checked, as setExtensions explains.
    setExtensions(runtimeConfiguration.getExtensions());
    phpRuntimeTab.myDefaultStubsPath.setText(runtimeConfiguration.getDefaultStubsPath());
    phpAnalysisTab.myDocumentRootPath.setText(runtimeConfiguration.getDocumentRootPath());

    myIncludePathView.reset();

    final PhpAnalysisConfiguration server = PhpAnalysisConfiguration.getInstance(myProject);
    // Stored depths above 3 are shown as 3, so the index stays inside the combo box's range of 0
    // to 3. This call also attaches the depth warning listener for the first time.
    setCallTreeAnalysisDepthIndexWithoutEvent(Integer.min(server.getCallTreeAnalysisDepth(), 3));
    setSkipConstantParams(server.getSkipConstantParams());
    // Each name is wrapped in a Ref inside a new ArrayList, so in-place cell edits and row changes
    // stay out of the stored configuration until apply().
    myUncheckedExceptionsTable.getListTableModel().setItems(new ArrayList<>(PhpDebugUtil.wrap(server.getUncheckedExceptions())));
    // The functions are copied into a new list so that table edits do not change the
    // configuration's list. The row starts expanded only when there is at least one function.
    List<PhpCustomFormatFunction> functions =
      new ArrayList<>(PhpCustomFormatFunctionsConfiguration.getInstance(myProject).getFunctions());
    myCustomFormatFunctionsTable.getListTableModel().setItems(functions);
    phpAnalysisTab.customFormatFunctionsRow.setExpanded(!functions.isEmpty());
    myComposerFilesView.reset();
  }

  /**
   * For every extension leaf, it looks up the node's name in the map. A name with no entry
   * defaults to true, so an extension the map does not mention ends up checked.
   */
  public void setExtensions(@NotNull Map<String, Boolean> extensions) {
    TreeUtil.treeNodeTraverser(myExtensionTreeRoot)
      .traverse(TreeTraversal.POST_ORDER_DFS)
      .processEach(node -> {
        final CheckedTreeNode treeNode = (CheckedTreeNode)node;
        if (treeNode.isLeaf()) {
          boolean enabled = extensions.getOrDefault(((String)treeNode.getUserObject()), true);
          myExtensionTree.setNodeState(treeNode, enabled);
        }
        return true;
      });
  }

  /**
   * The listener is removed, the index set, and the listener re-added in finally. This lets
   * programmatic changes skip the warning dialog while guaranteeing the listener is back even if
   * setSelectedIndex throws. Swing ignores removing a listener that was never added, which makes
   * the first call safe.
   */
  private void setCallTreeAnalysisDepthIndexWithoutEvent(int index) {
    try {
      phpAnalysisTab.myCallTreeAnalysisDepth.removeItemListener(myCallTreeAnalysisDepthItemListener);
      phpAnalysisTab.myCallTreeAnalysisDepth.setSelectedIndex(index);
    }
    finally {
      phpAnalysisTab.myCallTreeAnalysisDepth.addItemListener(myCallTreeAnalysisDepthItemListener);
    }
  }

  private void setSkipConstantParams(boolean skipConstantParams) {
    phpAnalysisTab.mySkipConstantParams.setSelected(skipConstantParams);
  }

  /**
   * Called from $$$setupUI$$$ before the help label is laid out. The label's link opens the
   * Composer settings dialog, and on OK validate() refreshes the language level lock.
   */
  private void createUIComponents() {
    var switchComposerSectionTitle = PhpBundle.message("action.detect.settings.sync.turned.on.title");
    var enableComposerMessage = PhpBundle.message("action.detect.settings.sync.turned.on");
    var actionLinkTitle = PhpBundle.message("actions.detect.common.setting.from.composer.show.settings");
    myLanguageLevelHelpLabel = ContextHelpLabel.createWithLink(
      switchComposerSectionTitle, enableComposerMessage, actionLinkTitle, () -> {
        var composerDataService = ComposerDataService.getInstance(myProject);
        boolean accepted = new ComposerConfigurationDialog(myProject, composerDataService, true, false).showAndGet();
        if (accepted) {
          validate();
        }
      }
    );
  }

  /**
   * Selects the runtime tab at index 1. It can also expand the stubs path row and select the leaf
   * named extensionName. If no leaf matches, the tree selection is left unchanged.
   */
  public void openPhpRuntimeTab(boolean focusDefaultStubsPath, @Nullable String extensionName) {
    myTabbedPane.setSelectedIndex(1);
    if (focusDefaultStubsPath) {
      phpRuntimeTab.defaultStubsPathRow.setExpanded(true);
    }

    if (extensionName != null) { // select node in tree
      // The whole tree is walked and each leaf with that name is selected. Leaf names are unique,
      // so at most one selection takes effect.
      TreeUtil.treeNodeTraverser(myExtensionTreeRoot)
        .traverse(TreeTraversal.POST_ORDER_DFS)
        .processEach(node -> {
          final CheckedTreeNode treeNode = (CheckedTreeNode)node;
          if (treeNode.isLeaf() && extensionName.equals(treeNode.getUserObject())) {
            final TreePath selectionPath = TreeUtil.getPath(myExtensionTreeRoot, treeNode);
            TreeUtil.selectPath(myExtensionTree, selectionPath);
          }
          return true;
        });
    }
  }

  /**
   * Returns the shared immutable map, which callers cannot modify.
   */
  public static @NotNull Map<String, PhpExtensionsManager.ExtensionCategory> getExtensionToCategory() {
    return EXTENSION_TO_CATEGORY;
  }

  // Builds the form layout: language level row, interpreter section and the settings tabs
  private void $$$setupUI$$$() {
    createUIComponents();
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.putClientProperty("BorderFactoryClass", "");

    // The header row holds the language level row at grid row 0 and the interpreter panel at grid
    // row 1, each spanning both columns.
    JPanel headerPanel = new JPanel();
    headerPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    headerPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(headerPanel, new GridConstraints(0, 0, 1, 1, 1, 1, 3, 0, null, null, null));

    JPanel interpreterPanel = new JPanel();
    myInterpreterPanel = interpreterPanel;
    interpreterPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    headerPanel.add(interpreterPanel, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, true));

    JPanel languageLevelRow = new JPanel();
    languageLevelRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    languageLevelRow.putClientProperty("BorderFactoryClass", "");
    headerPanel.add(languageLevelRow, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, true));

    JLabel languageLevelLabel = new JBLabel();
    $$$loadLabelText$$$(languageLevelLabel,
                        DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class)
                          .getString("PhpProjectConfigurable.language.level"));
    languageLevelRow.add(languageLevelLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    JPanel languageLevelControls = new JPanel();
    languageLevelControls.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    languageLevelRow.add(languageLevelControls, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));

    PhpLanguageLevelComboBox languageLevelComboBox = new PhpLanguageLevelComboBox();
    myLanguageLevelComboBox = languageLevelComboBox;
    languageLevelControls.add(languageLevelComboBox, new GridConstraints(0, 0, 1, 1, 0, 1, 7, 3, null, null, null));

    myLanguageLevelHelpLabel.setAlignmentY(0.0F);
    myLanguageLevelHelpLabel.setHorizontalAlignment(2);
    myLanguageLevelHelpLabel.setIconTextGap(0);
    languageLevelControls.add(myLanguageLevelHelpLabel, new GridConstraints(0, 1, 1, 1, 8, 2, 0, 3, null, null, null));

    JBTabbedPane tabbedPane = new JBTabbedPane();
    myTabbedPane = tabbedPane;
    mainPanel.add(tabbedPane, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    // Tabs are added in a fixed order: include path at 0, PHP Runtime at 1, analysis at 2 and
    // Composer at 3. The constructor, openPhpRuntimeTab and logSelectedTab depend on those
    // indices.
    JPanel includePathTab = new JPanel();
    includePathTab.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    tabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class)
                        .getString("PhpProjectConfigurable.include.path"), null, includePathTab, null);

    JPanel includePathPanel = new JPanel();
    myIncludePathPanel = includePathPanel;
    includePathPanel.setLayout(new BorderLayout(0, 0));
    includePathTab.add(includePathPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 7, null, null, null));

    JPanel runtimePanel = new JPanel();
    phpRuntimePanel = runtimePanel;
    runtimePanel.setLayout(new BorderLayout(0, 0));
    tabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class)
                        .getString("PhpProjectConfigurable.php.runtime"), null, runtimePanel, null);

    JPanel analysisPanel = new JPanel();
    phpAnalysisPanel = analysisPanel;
    analysisPanel.setLayout(new BorderLayout(0, 0));
    tabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class)
                        .getString("PhpProjectConfigurable.analysis"), null, analysisPanel, null);

    JPanel composerConfigsPanel = new JPanel();
    myComposerConfigsPanel = composerConfigsPanel;
    composerConfigsPanel.setLayout(new BorderLayout(0, 0));
    tabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class)
                        .getString("php.project.configurable.composer.configs.tab.name"), null, composerConfigsPanel, null);

    languageLevelLabel.setLabelFor(languageLevelComboBox);
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  // Sets the label text, treating the first single '&' as the mnemonic marker
  private void $$$loadLabelText$$$(JLabel label, String text) {
    // Builds the visible text while scanning for '&'. "Language &level:" becomes "Language level:"
    // with mnemonic 'l' at index 9. A doubled "&&" keeps one literal '&' and sets no mnemonic, and
    // a trailing '&' is dropped.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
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
