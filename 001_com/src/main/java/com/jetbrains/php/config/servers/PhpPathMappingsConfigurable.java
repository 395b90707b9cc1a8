/*
 * Builds a settings panel that edits one server's local-to-remote path mappings. A checkbox
 * switches mappings on or off and shows or hides a per-file table supplied by the base class.
 * Remote-path cells in that table are edited through an editable combo box of suggestions. The
 * constructor lays out the Swing components first, and createComponent then places the base table
 * inside the panel that the checkbox toggles. isModified, apply and reset compare and copy the
 * checkbox state and the table's non-empty mappings to and from the server, and apply afterwards
 * notifies the project configuration.
 */
package com.jetbrains.php.config.servers;

import com.intellij.DynamicBundle;
import com.intellij.lang.PerFileMappingsBase;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.ui.tree.PerFileConfigurableBase;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;
import com.jetbrains.php.util.pathmapper.PhpRemotePathMapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPathMappingsConfigurable extends PerFileConfigurableBase<String> {
  private JPanel myMainPanel;
  private JCheckBox myUsePathMappingsCheckBox;
  private JPanel myPathMappingsTablePanel;

  private final PhpServer myServer;
  private final boolean mySuggestMirror;
  private final Collection<String> myFileSuggestions;
  private final Collection<String> myFolderSuggestions;

  /**
   * Delegates with mirror suggestions switched on and with no extra file or folder suggestions.
   */
  public PhpPathMappingsConfigurable(@NotNull final Project project, @NotNull final PhpServer server) {
    this(project, server, true, Collections.<String>emptySet(), Collections.<String>emptySet());
  }

  public PhpPathMappingsConfigurable(@NotNull final Project project, @NotNull final PhpServer server,
                                     boolean suggestMirror,
                                     @NotNull Collection<String> fileSuggestions, @NotNull Collection<String> folderSuggestions) {
    // The mappings model is built from the server and the project base path, and registering it
    // with the project servers manager makes its disposal follow that manager.
    super(project, new PhpPathMappings(server, project.getBasePath()));
    // Must run before any method touches myMainPanel, the checkbox or the table panel, because it
    // is what creates them.
    $$$setupUI$$$();
    Disposer.register(PhpProjectServersManager.getInstance(project), (PerFileMappingsBase<?>)myMappings);

    myServer = server;
    mySuggestMirror = suggestMirror;
    myFileSuggestions = fileSuggestions;
    myFolderSuggestions = folderSuggestions;
  }

  @Override
  @Nullable
  protected <S> Object getParameter(@NotNull Key<S> key) {
    // The mapping column gets the server-path title and the target column gets the file/directory
    // title; any other key returns null.
    if (key == MAPPING_TITLE) {
      return PhpBundle.message("debug.path.on.server");
    }
    if (key == TARGET_TITLE) {
      return PhpBundle.message("column.name.file.directory");
    }
    return null;
  }

  @Override
  protected void renderValue(@Nullable Object target, @NlsContexts.Label @NotNull String remotePath, @NotNull ColoredTextContainer renderer) {
    // Remote paths are drawn as plain regular text whatever the target is.
    final SimpleTextAttributes attributes = SimpleTextAttributes.REGULAR_ATTRIBUTES;
    renderer.append(remotePath, attributes);
  }

  @Override
  @NotNull
  public JComponent createComponent() {
    // The table panel's visibility starts from the server's stored flag and then follows the
    // checkbox live, without writing anything to the server until apply.
    myPathMappingsTablePanel.add(super.createComponent());
    myPathMappingsTablePanel.setVisible(myServer.isUsePathMappings());
    myUsePathMappingsCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        myPathMappingsTablePanel.setVisible(myUsePathMappingsCheckBox.isSelected());
      }
    });
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    if (super.isModified()) {
      return true;
    }

    // Besides edits in the table, a checkbox state that differs from the server's stored flag also
    // counts as a modification.
    boolean result = isUsePathMappings() != myServer.isUsePathMappings() ;

    return result;
  }

  @Override
  public void apply() {
    // The base class's checked exception is rethrown unchecked, and the server is updated only
    // after the base apply succeeds.
    try {
      super.apply();
    }
    catch (ConfigurationException e) {
      throw new RuntimeException(e);
    }
    // The flag and the mappings are both written before fireStateChanged, so listeners see a
    // consistent server state.
    myServer.setUsePathMappings(isUsePathMappings());
    myServer.setMappings(getMappings());
    PhpProjectConfigurationFacade.getInstance(myProject).fireStateChanged();
  }

  @Override
  public void reset() {
    // The checkbox is restored and the panel visibility synced to it, then the base reset restores
    // the table contents.
    myUsePathMappingsCheckBox.setSelected(myServer.isUsePathMappings());
    myPathMappingsTablePanel.setVisible(myUsePathMappingsCheckBox.isSelected());
    super.reset();
  }

  public boolean isUsePathMappings() {
    return myUsePathMappingsCheckBox.isSelected();
  }

  /**
   * Reads the table's current, possibly unapplied rows, turning each local file into its path
   * paired with the remote path typed for it.
   */
  public List<PathMappingSettings.PathMapping> getMappings() {
    final List<PathMappingSettings.PathMapping> mappings = new ArrayList<>();
    final Map<VirtualFile, String> values = getNewMappings();
    for (Map.Entry<VirtualFile, String> entry : values.entrySet()) {
      String local = entry.getKey().getPath();
      String remotePath = entry.getValue();
      // An empty remote path means no mapping; the cell editor always offers "" as a choice, so
      // picking it drops that row here.
      if (!remotePath.isEmpty()) {
        mappings.add(new PathMappingSettings.PathMapping(local, remotePath));
      }
    }
    return mappings;
  }

  public PhpPathMapper getPathMapper() {
    // When mappings are switched off, a mapper with no mappings is returned; otherwise it is built
    // from the current UI rows, even before apply.
    return isUsePathMappings() ? new PhpRemotePathMapper(getMappings()) : new PhpRemotePathMapper();
  }

  @Override
  public String getDisplayName() {
    return PhpBundle.message("configurable.name.php.servers");
  }

  @NotNull
  @Override
  protected TableCellEditor createMappingCellEditor() {
    // Each call creates a fresh editor using the suggestions and mirror flag given to the
    // constructor.
    return new MyCellEditor(myFileSuggestions, myFolderSuggestions, mySuggestMirror);
  }

  /**
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    // Two rows: the checkbox row anchored to the top, and below it the table panel, which fills
    // and wants to grow both ways.
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Container container1 = new JPanel();
    container1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(container1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myUsePathMappingsCheckBox = new JCheckBox();
    this.$$$loadButtonText$$$(myUsePathMappingsCheckBox, DynamicBundle.getBundle("messages/PhpBundle", PhpPathMappingsConfigurable.class)
      .getString("PhpPathMappingsConfigurable.use.path.mappings.label"));
    container1.add(myUsePathMappingsCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                  GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPathMappingsTablePanel = new JPanel();
    myPathMappingsTablePanel.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myPathMappingsTablePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                  GridConstraints.FILL_BOTH,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                  null, null, null));
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() { return myMainPanel; }

  /** @noinspection ALL */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    // Strips '&' mnemonic markers from the label: "&Use" gives text "Use" with mnemonic 'U' at
    // index 0, "A&&B" gives "A&B" with no mnemonic, only the first marker counts, and a trailing
    // '&' is dropped.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for( int i = 0; i < text.length(); i++ ) {
      if( text.charAt(i) == '&' ) {
        i++;
        if( i == text.length() ) break;
        if( !haveMnemonic && text.charAt(i) != '&' ) {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append( text.charAt(i) );
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Remote-path editor: an editable combo box whose choice list is rebuilt each time editing
   * starts.
   */
  private static final class MyCellEditor extends DefaultCellEditor {
    private final boolean mySuggestMirror;
    private final Collection<String> myFileSuggestions;
    private final Collection<String> myFolderSuggestions;

    private MyCellEditor(@NotNull Collection<String> fileSuggestions, @NotNull Collection<String> folderSuggestions, boolean suggestMirror) {
      super(new JComboBox());
      mySuggestMirror = suggestMirror;
      myFileSuggestions = fileSuggestions;
      myFolderSuggestions = folderSuggestions;
      final JComboBox comboBox = getEditorComboBox();
      if (comboBox != null) {
        comboBox.setEditable(true);
        comboBox.setLightWeightPopupEnabled(true);
        comboBox.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,  JBColor.GRAY));
      }
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      final Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
      // Insertion order sets the list order and duplicates collapse: current value, then "", then
      // the local file's presentable path, then the type-specific suggestions, then the box's
      // selected item.
      final Set<String> suggestions = new LinkedHashSet<>();
      String initialValue = null;
      if (value instanceof String) {
        initialValue = (String)value;
        suggestions.add(initialValue);
      }
      suggestions.add("");

      // Column 0 holds the local target; mirror and file or folder suggestions are added only when
      // it is a VirtualFile.
      final Object sourceValue = table.getValueAt(row, 0);
      if (sourceValue instanceof VirtualFile) {
        final VirtualFile file = (VirtualFile)sourceValue;
        if (mySuggestMirror) {
          final String presentableUrl = file.getPresentableUrl();
          if (!presentableUrl.equals(initialValue)) {
            suggestions.add(presentableUrl);
          }
        }
        if (file.isDirectory()) {
          suggestions.addAll(myFolderSuggestions);
        }
        else {
          suggestions.addAll(myFileSuggestions);
        }
      }

      // The cast relies on the editor component being the JComboBox passed to super in the
      // constructor.
      final JComboBox box = (JComboBox)component;
      if (box.getSelectedItem() instanceof String) {
        suggestions.add((String)box.getSelectedItem());
      }
      // A DefaultComboBoxModel built from an array selects its first element, so the current cell
      // value, which is added first, stays selected.
      box.setModel(new DefaultComboBoxModel(ArrayUtilRt.toStringArray(suggestions)));
      return component;
    }

    @Override
    public boolean stopCellEditing() {
      // Text typed into the editable box is not the selected item until it is committed; copying
      // it into the selection first makes the typed path become the cell value.
      final JComboBox comboBox = getEditorComboBox();
      if (comboBox != null) {
        final Object item = comboBox.getEditor().getItem();
        if (item != null) {
          comboBox.setSelectedItem(item);
        }
      }
      return super.stopCellEditing();
    }

    @Nullable
    private JComboBox getEditorComboBox() {
      // Returns null if the editor component is not a combo box, so callers skip their combo box
      // setup.
      return editorComponent instanceof JComboBox? (JComboBox)editorComponent : null;
    }
  }
}
