/*
 * Dialog that lists references to import on paste, letting the user pick which to keep and, per
 * reference, an alias from the target scope to use instead. The constructor stores the references,
 * each reference's alias candidates and a caller-owned replacement map, works out a common name
 * for the title, then calls init(), which builds the table through createCenterPanel, and selects
 * every row. Each row wraps one reference with its candidates and the alias chosen in the second
 * column. On OK the selected rows replace the stored references and each chosen alias is written
 * into the caller's map keyed by FQN; getSelectedElements then returns the kept references.
 */
package com.jetbrains.php.actions.copyPaste.importReferences;

import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBoxTableRenderer;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.table.JBTable;
import com.intellij.ui.table.TableView;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportReferencesDialog extends DialogWrapper {
  private final String myCommonElementsName;

  /**
   * Holds every given reference until OK, then only the selected ones, which is why it is not
   * final.
   */
  private @NotNull Collection<PhpReferenceInfo> myReferences;
  private final Map<PhpReferenceInfo, Collection<String>> myPossibleAliases;
  /**
   * Owned by the caller and filled in doOKAction, so the caller reads the replacements through its
   * own reference.
   */
  private final Map<String, String> myAliasFromTargetScopeReplacements;

  /**
   * Set in createCenterPanel during init(), so the constructor may only touch it after init().
   */
  private JBTable myTable;
  private ListTableModel<PhpReferenceInfoWithPossibleAliases> myModel;

  public PhpImportReferencesDialog(final @Nullable Project project,
                                   final @NotNull Collection<PhpReferenceInfo> references,
                                   final Map<PhpReferenceInfo, Collection<String>> possibleAliases,
                                   final Map<String, String> aliasFromTargetScopeReplacements) {
    super(project);
    myReferences = references;
    myPossibleAliases = possibleAliases;
    myAliasFromTargetScopeReplacements = aliasFromTargetScopeReplacements;
    // Computed before init() because createCenterPanel puts it into the message label.
    myCommonElementsName = getElementsCommonName();
    this.init();
    setTitle(PhpBundle.message("import.references.on.paste.dialog.title", StringUtil.capitalize(myCommonElementsName)));
    // Pre-selects every row so that by default all references are imported.
    myTable.getSelectionModel().setSelectionInterval(0, myReferences.size() - 1);
  }

  private @NotNull String getElementsCommonName() {
    // Collects distinct keywords; getOnlyItem gives a keyword only when exactly one kind is
    // present, so a mix of classes and functions yields null and "Elements".
    final Set<PhpGroupUseElement.PhpUseKeyword> keywords = myReferences.stream().map(e -> e.getKeyword()).collect(Collectors.toSet());
    final PhpGroupUseElement.PhpUseKeyword onlyKeyword = ContainerUtil.getOnlyItem(keywords);
    if (onlyKeyword == PhpGroupUseElement.PhpUseKeyword.CLASS) {
      return "classes";
    }
    else if (onlyKeyword == PhpGroupUseElement.PhpUseKeyword.FUNCTION) {
      return "functions";
    }
    else if (onlyKeyword == PhpGroupUseElement.PhpUseKeyword.CONSTANT) {
      return "constants";
    }
    return "Elements";
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    //create the panel
    final JPanel result = new JPanel(new BorderLayout(10, 4));
    //create the table
    myModel = new ListTableModel<>(new PhpReferenceInfoColumnInfo(), new PhpPossibleAliasesColumnInfo());
    // References with no entry in the alias map get an empty set, which leaves their alias cell
    // blank and read-only.
    final List<PhpReferenceInfoWithPossibleAliases> items = new ArrayList<>(
      ContainerUtil.map(myReferences, r -> new PhpReferenceInfoWithPossibleAliases(r, myPossibleAliases.getOrDefault(r, Collections.emptySet()))));
    myModel.setItems(items);
    myTable = new TableView<>(myModel);
    result.add(ScrollPaneFactory.createScrollPane(myTable), BorderLayout.CENTER);
    //create the message
    result.add(new JBLabel(PhpBundle.message("import.references.on.paste.dialog.message", myCommonElementsName),
                           UIUtil.ComponentStyle.SMALL, UIUtil.FontColor.BRIGHTER),
               BorderLayout.NORTH);
    //create the buttons
    JPanel buttonPanel = new JPanel(new VerticalFlowLayout());
    JButton okButton = new JButton(CommonBundle.getOkButtonText());
    getRootPane().setDefaultButton(okButton);
    buttonPanel.add(okButton);
    JButton cancelButton = new JButton(CommonBundle.getCancelButtonText());
    buttonPanel.add(cancelButton);
    // JBUI.size scales the 500 by 400 preferred size for the screen's scale factor.
    result.setPreferredSize(JBUI.size(500, 400));
    return result;
  }

  @Override
  protected void doOKAction() {
    // Only rows selected at OK time are kept, in the order the selection model reports them.
    final int[] rows = myTable.getSelectedRows();
    //replacements
    myReferences = new ArrayList<>(rows.length);
    for (int row : rows) {
      final PhpReferenceInfoWithPossibleAliases e = myModel.getItems().get(row);
      myReferences.add(e.myOriginalReferenceInfo);
      // Only rows where a real alias was picked add a replacement; "<no alias>" was stored as null
      // by setValue.
      if (e.mySelectedAlias != null) {
        myAliasFromTargetScopeReplacements.put(e.myOriginalReferenceInfo.getFqn(), e.mySelectedAlias);
      }
    }
    // Called after the state is updated so the caller sees the final selection once the dialog
    // closes.
    super.doOKAction();
  }

  @Override
  protected String getDimensionServiceKey() {
    // Key under which the platform persists this dialog's size and position.
    return "#com.jetbrains.php.actions.copyPaste.importReferences.PhpImportReferencesDialog";
  }

  public Collection<PhpReferenceInfo> getSelectedElements() {
    return myReferences;
  }

  /**
   * First column: presentable FQN with a keyword icon; aliased references are drawn in italics
   * with the alias in parentheses.
   */
  private static final class PhpReferenceInfoColumnInfo extends ColumnInfo<PhpReferenceInfoWithPossibleAliases, String> {
    private PhpReferenceInfoColumnInfo() {
      super(PhpBundle.message("reference"));
    }

    @Override
    public @Nullable String valueOf(PhpReferenceInfoWithPossibleAliases referenceInfo) {
      return referenceInfo.myOriginalReferenceInfo.getFqn();
    }

    @Override
    public @Nullable TableCellRenderer getRenderer(PhpReferenceInfoWithPossibleAliases referenceInfo) {
      return new DefaultTableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
          // Lets the default renderer apply selection colors and borders before text, font and
          // icon are replaced.
          super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
          setText(getReferenceText());
          if (referenceInfo.myOriginalReferenceInfo.getAliasName() != null) {
            setFont(getFont().deriveFont(Font.ITALIC));
          }
          setIcon(getIcon(referenceInfo));
          return this;
        }

        private @NotNull @NlsSafe String getReferenceText() {
          final String text = PhpLangUtil.toPresentableFQN(referenceInfo.myOriginalReferenceInfo.getFqn());
          if (referenceInfo.myOriginalReferenceInfo.getAliasName() != null) {
            return text + " (" + referenceInfo.myOriginalReferenceInfo.getAliasName() + ")";
          }
          return text;
        }

        private static Icon getIcon(PhpReferenceInfoWithPossibleAliases referenceInfo) {
          final Icon icon;
          // CONSTANT and FUNCTION have their own icons; every other keyword, CLASS included, gets
          // the class icon.
          switch (referenceInfo.myOriginalReferenceInfo.getKeyword()) {
            case CONSTANT:
              icon = PhpIcons.CONSTANT;
              break;
            case FUNCTION:
              icon = PhpIcons.FUNCTION;
              break;
            default:
              icon = PhpIcons.CLASS;
              break;
          }
          return icon;
        }
      };
    }
  }

  /**
   * Second column: a combo box listing "<no alias>" followed by the reference's candidate aliases.
   */
  private static final class PhpPossibleAliasesColumnInfo extends ColumnInfo<PhpReferenceInfoWithPossibleAliases, String> {
    private static final String NO_ALIAS = "<no alias>";
    private static final String[] EMPTY_STRINGS = new String[0];

    private PhpPossibleAliasesColumnInfo() {
      super(PhpBundle.message("replace.with.alias.from.target.scope"));
    }

    @Override
    public @Nullable TableCellRenderer getRenderer(PhpReferenceInfoWithPossibleAliases info) {
      // A fresh renderer is built per call from the row's candidates; a click count of 1 starts
      // editing on a single click.
      return new ComboBoxTableRenderer(ArrayUtil.prepend(NO_ALIAS, info.myPossibleAliasesFromScope.toArray(EMPTY_STRINGS)))
        .withClickCount(1);
    }

    @Override
    public @Nullable TableCellEditor getEditor(PhpReferenceInfoWithPossibleAliases info) {
      return new ComboBoxTableRenderer(ArrayUtil.prepend(NO_ALIAS, info.myPossibleAliasesFromScope.toArray(EMPTY_STRINGS)))
        .withClickCount(1);
    }

    @Override
    public void setValue(PhpReferenceInfoWithPossibleAliases aliases, String value) {
      // Maps the sentinel entry back to null so doOKAction records no replacement for this row.
      if (value.equals(NO_ALIAS)) {
        aliases.mySelectedAlias = null;
      }
      else {
        aliases.mySelectedAlias = value;
      }
    }

    @Override
    public @Nullable String valueOf(PhpReferenceInfoWithPossibleAliases info) {
      // Rows without candidates show an empty cell, matching isCellEditable below that makes them
      // read-only.
      if (info.myPossibleAliasesFromScope.isEmpty()) {
        return null;
      }
      return StringUtil.notNullize(info.mySelectedAlias, NO_ALIAS);
    }

    @Override
    public boolean isCellEditable(PhpReferenceInfoWithPossibleAliases aliases) {
      return !aliases.myPossibleAliasesFromScope.isEmpty();
    }
  }

  /**
   * Row model; mySelectedAlias is written by the alias column's setValue and read by doOKAction.
   */
  private static final class PhpReferenceInfoWithPossibleAliases {
    private final PhpReferenceInfo myOriginalReferenceInfo;
    private final Collection<String> myPossibleAliasesFromScope;
    private @Nullable String mySelectedAlias;


    private PhpReferenceInfoWithPossibleAliases(final PhpReferenceInfo originalReferenceInfo,
                                                final Collection<String> possibleAliasesFromScope) {
      myOriginalReferenceInfo = originalReferenceInfo;
      myPossibleAliasesFromScope = possibleAliasesFromScope;
      mySelectedAlias = null;//not selected by default
    }
  }
}
