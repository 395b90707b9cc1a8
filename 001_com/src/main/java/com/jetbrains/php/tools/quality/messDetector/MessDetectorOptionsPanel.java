package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.DynamicBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeCoreBundle;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolsOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorOptionsPanel extends QualityToolsOptionsPanel {
  private JPanel myContentPane;
  JBTable myCustomRulesetTable;
  private JPanel myToolBarPanel;
  private JBCheckBox myCodeSizeCheckBox;
  private JBCheckBox myControversialCheckBox;
  private JBCheckBox myDessignCheckBox;
  private JBCheckBox myNamingCheckBox;
  private JBCheckBox myUnusedCodeRulesJBCheckBox;
  private CustomRulesetTableModel myRulesetTableModelModel;
  private List<RulesetDescriptor> rulesets;
  private final QualityToolConfigurationComboBox myComboBox;

  public MessDetectorOptionsPanel(final Project project, final QualityToolConfigurationComboBox comboBox, final Runnable validate) {
    super(project, validate, MessDetectorQualityToolType.INSTANCE);
    myComboBox = comboBox;
    $$$setupUI$$$();
    DefaultActionGroup actionGroup = new DefaultActionGroup();
    ActionToolbar toolbar =
      ActionManager.getInstance().createActionToolbar("PhpMessDetector", actionGroup, true);
    toolbar.setTargetComponent(myCustomRulesetTable);
    JComponent actionToolBar = toolbar.getComponent();
    MessDetectorOptionsConfiguration configuration = MessDetectorOptionsConfiguration.getInstance(project);
    rulesets = new ArrayList<>(configuration.getCustomRulesets());
    myRulesetTableModelModel = new CustomRulesetTableModel(rulesets);
    myCustomRulesetTable.setModel(myRulesetTableModelModel);
    myCustomRulesetTable.addPropertyChangeListener(evt -> validate.run());
    actionGroup.add(new MessDetectorAddCustomRuleAction(this, PhpBundle.message("add.rule"), null, AllIcons.General.Add));
    actionGroup.add(new DumbAwareAction(PhpBundle.message("remove.rule"), null, AllIcons.General.Remove) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        removeCustomRule();
      }

      @Override
      public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabled(myCustomRulesetTable.getSelectedRows().length > 0);
      }

      @Override
      public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
      }
    });

    myToolBarPanel.add(actionToolBar, BorderLayout.CENTER);
  }

  @Override
  public JPanel getOptionsPanel() {
    return myContentPane;
  }

  @Override
  public void reset() {
    MessDetectorOptionsConfiguration settings = MessDetectorOptionsConfiguration.getInstance(myProject);
    myControversialCheckBox.setSelected(settings.isControversial());
    myCodeSizeCheckBox.setSelected(settings.isCodeSize());
    myDessignCheckBox.setSelected(settings.isDesign());
    myNamingCheckBox.setSelected(settings.isNaming());
    myUnusedCodeRulesJBCheckBox.setSelected(settings.isUnusedCode());
    rulesets = new ArrayList<>(settings.getCustomRulesets());
    myRulesetTableModelModel = new CustomRulesetTableModel(rulesets);
    myCustomRulesetTable.setModel(myRulesetTableModelModel);
  }

  @Override
  public boolean isModified() {
    MessDetectorOptionsConfiguration settings = MessDetectorOptionsConfiguration.getInstance(myProject);
    if (myUnusedCodeRulesJBCheckBox.isSelected() != settings.isUnusedCode()) return true;
    if (myControversialCheckBox.isSelected() != settings.isControversial()) return true;
    if (myNamingCheckBox.isSelected() != settings.isNaming()) return true;
    if (myDessignCheckBox.isSelected() != settings.isDesign()) return true;
    if (myCodeSizeCheckBox.isSelected() != settings.isCodeSize()) return true;
    List<RulesetDescriptor> descriptors = settings.getCustomRulesets();
    final List<RulesetDescriptor> tableDescriptors = new ArrayList<>();
    for(int i = 0; i < myRulesetTableModelModel.getRowCount(); i++) {
      tableDescriptors.add(myRulesetTableModelModel.getDescriptorAt(i));
    }

    if (descriptors.size() != tableDescriptors.size() ||
        !listEqualsIgnoreOrder(descriptors, tableDescriptors)) {
      return true;
    }

    return false;
  }

  public static <T> boolean listEqualsIgnoreOrder(List<T> list1, List<T> list2) {
    return new HashSet<>(list1).equals(new HashSet<>(list2));
  }

  @Override
  public void apply() {
    MessDetectorOptionsConfiguration settings = MessDetectorOptionsConfiguration.getInstance(myProject);
    settings.setCodeSize(myCodeSizeCheckBox.isSelected());
    settings.setControversial(myControversialCheckBox.isSelected());
    settings.setDesign(myDessignCheckBox.isSelected());
    settings.setNaming(myNamingCheckBox.isSelected());
    settings.setUnusedCode(myUnusedCodeRulesJBCheckBox.isSelected());

    List<RulesetDescriptor> tableDescriptors = new ArrayList<>();
    for(int i = 0; i < myRulesetTableModelModel.getRowCount(); i++) {
      tableDescriptors.add(myRulesetTableModelModel.getDescriptorAt(i));
    }
    settings.setCustomRulesets(tableDescriptors);
  }

  private void createUIComponents() {
  }

  private class CustomRulesetTableModel extends AbstractTableModel {
     private final List<RulesetDescriptor> myRulesetDescriptors;

    CustomRulesetTableModel(List<RulesetDescriptor> files) {
      myRulesetDescriptors = files;
    }

    @Override
    public int getRowCount() {
      return myRulesetDescriptors == null ? 0 : myRulesetDescriptors.size();
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Nullable
    @Override
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return PhpBundle.message("name");
        case 1:
          return PhpBundle.message("file");
        default:
          return null;
      }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return String.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0:
          return myRulesetDescriptors.get(rowIndex).getName();
        case 1:
          final RulesetDescriptor descriptor = myRulesetDescriptors.get(rowIndex);
          final PhpInterpreter interpreter = getSelectedInterpreter(myProject, myComboBox);
          final boolean isRemote = interpreter != null && interpreter.isRemote();
          return descriptor.isValid(isRemote) ? descriptor.getPath() : "<does not exist>";
        default:
          return null;
      }
    }

    public int addDescriptor(final RulesetDescriptor descriptor) {
      myRulesetDescriptors.add(descriptor);
      fireTableDataChanged();
      return myRulesetDescriptors.size() - 1;
    }

    public void removeDescriptors(int[] selectedRows) {
      List<RulesetDescriptor> toRemove = new ArrayList<>();
      for (int selectedRow : selectedRows) {
        toRemove.add(myRulesetDescriptors.get(selectedRow));
      }
      myRulesetDescriptors.removeAll(toRemove);
      fireTableDataChanged();
    }

    public RulesetDescriptor getDescriptorAt(final int rowIndex) {
      return rowIndex >= 0 && rowIndex < myRulesetDescriptors.size() ? myRulesetDescriptors.get(rowIndex) : null;
    }
  }

  final void addCustomRule() {
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      .withExtensionFilter(IdeCoreBundle.message("file.chooser.files.label", "XML|DIST"), "xml", "dist");
    final VirtualFile file = FileChooser.chooseFile(descriptor, myContentPane, null, getPreselectedFile());
    if (file != null) {
      addRuleDescriptor(file.getPath(), file);
    }
  }

  void addRuleDescriptor(@NotNull String originalPath, @NotNull final VirtualFile file) {
    final RulesetDescriptor descriptor = MessDetectorRulesetAnalyzer.readRulesetFile(originalPath, file);
    if (descriptor != null) {
      final int index = myRulesetTableModelModel.addDescriptor(descriptor);
      myCustomRulesetTable.getSelectionModel().setSelectionInterval(index, index);
    }
  }

  @Nullable
  private VirtualFile getPreselectedFile() {
    final int[] selectedRows = myCustomRulesetTable.getSelectedRows();
    if (selectedRows.length > 0) {
      final RulesetDescriptor descriptor = myRulesetTableModelModel.getDescriptorAt(selectedRows[0]);
      if (descriptor != null && descriptor.isValid(false)) {
        final File file = new File(descriptor.getPath());
        if (file.exists()) {
          return VfsUtil.findFileByIoFile(file, true);
        }
      }
    }

    return null;
  }

  @Override
  protected boolean containsRulesetXml(VirtualFile file) {
    return MessDetectorRulesetAnalyzer.readRulesetFile(file) != null;
  }

  @Override
  protected @Nullable String validatePath() {
    final PhpInterpreter interpreter = getSelectedInterpreter(myProject, myComboBox);
    if (interpreter != null && interpreter.isRemote()) return null;
    for (RulesetDescriptor descriptor : myRulesetTableModelModel.myRulesetDescriptors) {
      final URL url = VfsUtilCore.convertToURL(VfsUtilCore.pathToUrl(descriptor.getPath()));
      if (url == null || VfsUtil.findFileByURL(url) == null) {
        return PhpBundle.message("config.file.doesnt.exist");
      }
    }
    return null;
  }

  final void removeCustomRule() {
    int[] selectedRows = myCustomRulesetTable.getSelectedRows();
    if (selectedRows.length > 0) {
      myRulesetTableModelModel.removeDescriptors(selectedRows);
    }
  }

  /** Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myContentPane = new JPanel();
    myContentPane.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Spacer spacer1 = new Spacer();
    myContentPane.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myContentPane.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myCodeSizeCheckBox = new JBCheckBox();
    this.$$$loadButtonText$$$(myCodeSizeCheckBox, DynamicBundle.getBundle("messages/PhpBundle", MessDetectorOptionsPanel.class).getString("code.size.rules"));
    panel1.add(myCodeSizeCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myControversialCheckBox = new JBCheckBox();
    this.$$$loadButtonText$$$(myControversialCheckBox, DynamicBundle.getBundle("messages/PhpBundle", MessDetectorOptionsPanel.class).getString("controversial.rules"));
    panel1.add(myControversialCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDessignCheckBox = new JBCheckBox();
    this.$$$loadButtonText$$$(myDessignCheckBox, DynamicBundle.getBundle("messages/PhpBundle", MessDetectorOptionsPanel.class).getString("design.rules"));
    panel1.add(myDessignCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myNamingCheckBox = new JBCheckBox();
    this.$$$loadButtonText$$$(myNamingCheckBox, DynamicBundle.getBundle("messages/PhpBundle", MessDetectorOptionsPanel.class).getString("naming.rules"));
    panel1.add(myNamingCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myUnusedCodeRulesJBCheckBox = new JBCheckBox();
    this.$$$loadButtonText$$$(myUnusedCodeRulesJBCheckBox, DynamicBundle.getBundle("messages/PhpBundle", MessDetectorOptionsPanel.class).getString("unused.code.rules"));
    panel1.add(myUnusedCodeRulesJBCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myContentPane.add(panel2, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JLabel label1 = new JLabel();
    this.$$$loadLabelText$$$(label1, DynamicBundle.getBundle("messages/PhpBundle", MessDetectorOptionsPanel.class).getString("quality.tool.label.custom.rulesets"));
    panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myToolBarPanel = new JPanel();
    myToolBarPanel.setLayout(new BorderLayout(0, 0));
    panel2.add(myToolBarPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JScrollPane scrollPane1 = new JBScrollPane();
    panel2.add(scrollPane1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 70), null, null));
    myCustomRulesetTable = new JBTable();
    myCustomRulesetTable.setAutoCreateRowSorter(false);
    myCustomRulesetTable.setFillsViewportHeight(true);
    scrollPane1.setViewportView(myCustomRulesetTable);
    final Spacer spacer2 = new Spacer();
    myContentPane.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() { return myContentPane; }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for( int i = 0; i < text.length(); i++ ) {
      if ( text.charAt(i) == '&' ) {
        i++;
        if ( i == text.length() ) break;
        if ( !haveMnemonic && text.charAt(i) != '&' ) {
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
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for( int i = 0; i < text.length(); i++ ) {
      if ( text.charAt(i) == '&' ) {
        i++;
        if ( i == text.length() ) break;
        if ( !haveMnemonic && text.charAt(i) != '&' ) {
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
