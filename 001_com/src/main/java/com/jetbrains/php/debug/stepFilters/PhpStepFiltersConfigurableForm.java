/*
 * Swing form that edits the project's step-filter state: two checkboxes for skipping magic methods
 * and constructors, a table of skipped method names and a table of skipped file paths. The
 * constructor fills both tables from PhpStepFiltersConfiguration state, gives each a toolbar with
 * add and remove buttons, and lays them out; the checkboxes get their values only from reset.
 * isModified compares the widgets with the stored state. apply drops blank file rows and then
 * writes all four values back.
 */
package com.jetbrains.php.debug.stepFilters;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.LocalPathCellEditor;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.ConfigurableForm;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpStepFiltersConfigurableForm implements ConfigurableForm {
  private final Project myProject;
  /**
   * Rows are Refs, so a column's setValue replaces the string in place without rebuilding the
   * list.
   */
  private final ListTableModel<Ref<String>> myMethodListModel;
  final ListTableModel<Ref<String>> myFileListModel;
  private final JPanel myMainPanel;
  private final JCheckBox mySkipMagicMethodsCb;
  private final JCheckBox mySkipConstructorsCb;
  private final TableView<Ref<String>> myFileListTable;

  public PhpStepFiltersConfigurableForm(@NotNull Project project) {
    myProject = project;
    // Method names are edited as plain text in every cell.
    ColumnInfo<Ref<String>, String> myMethodsColumn = new ColumnInfo<>(PhpBundle.message("PhpStepFiltersConfigurable.skipped.methods")) {
      @Override
      public String valueOf(Ref<String> excludeEntry) {
        return excludeEntry.get();
      }

      @Override
      public boolean isCellEditable(Ref<String> selectRunnableEntry) {
        return true;
      }

      @Override
      public void setValue(Ref<String> selectRunnableEntry, String value) {
        selectRunnableEntry.set(value);
      }
    };
    // The files column reads and writes its Ref the same way as the methods column, but its cells
    // are edited with a local-path editor that has a browse button.
    final ColumnInfo<Ref<String>, String> myFilesColumn = new ColumnInfo<>(PhpBundle.message("PhpStepFiltersConfigurable.skipped.files")) {
      @Override
      public String valueOf(Ref<String> refString) {
        return refString.get();
      }

      @Override
      public boolean isCellEditable(Ref<String> stringRef) {
        return true;
      }

      @Override
      public void setValue(Ref<String> stringRef, String value) {
        stringRef.set(value);
      }

      @Override
      public TableCellEditor getEditor(final Ref<String> stringRef) {
        return new LocalPathCellEditor(project) {
          @Override
          protected ActionListener createActionListener(final JTable table) {
            // the browse button opens a file chooser preselecting the current value or the project root
            return new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                VirtualFile fileOrProjectRoot = PhpUiUtil.getFileOrProjectRoot(project, (String)getCellEditorValue());
                // The descriptor allows choosing one file or folder, using the PHP file type.
                VirtualFile file = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor(PhpFileType.INSTANCE),
                                                          table, project, fileOrProjectRoot);
                // If the chooser is cancelled it returns null and the typed text is left as it
                // was.
                if (file != null) {
                  // The path goes into the editor's text field and becomes the cell value only
                  // when the edit is committed.
                  myComponent.getChildComponent().setText(file.getPresentableUrl());
                }
              }
            };
          }
        };
      }
    };
    myMainPanel = new JPanel(new BorderLayout(10, 4));
    mySkipMagicMethodsCb = new JCheckBox(PhpBundle.message("PhpStepFiltersConfigurable.skip.magic.methods"));
    mySkipConstructorsCb = new JCheckBox(PhpBundle.message("PhpStepFiltersConfigurable.skip.constructors"));

    TableView<Ref<String>> myMethodListTable = new TableView<>();
    myMethodListTable.setShowGrid(false);
    myMethodListModel = new ListTableModel<>(myMethodsColumn);
    myFileListModel = new ListTableModel<>(myFilesColumn);
    // Each model gets its own ArrayList, so adding or removing rows changes only that copy until
    // apply writes it back.
    final PhpStepFiltersConfiguration.State state = PhpStepFiltersConfiguration.getInstance(myProject).getState();
    final List<Ref<String>> list = PhpDebugUtil.wrap(state.getSkippedFunctions());
    myMethodListModel.setItems(new ArrayList<>(list));
    myMethodListTable.setModelAndUpdateColumns(myMethodListModel);
    // The row height matches a text field's preferred height so the in-place editor fits the row.
    myMethodListTable.setRowHeight(new JTextField().getPreferredSize().height);

    myFileListModel.setItems(new ArrayList<>(PhpDebugUtil.wrap(state.getSkippedFiles())));
    myFileListTable = new TableView<>();
    myFileListTable.setShowGrid(false);
    myFileListTable.setModelAndUpdateColumns(myFileListModel);
    myFileListTable.setRowHeight(new JTextField().getPreferredSize().height);
    final JPanel myCheckBoxesPanel = new JPanel(new GridLayout(2, 1));
    myCheckBoxesPanel.add(mySkipMagicMethodsCb);
    myCheckBoxesPanel.add(mySkipConstructorsCb);

    // The method table uses decorate, which asks for a name in a dialog; the file table below has
    // its own add action that inserts an empty row and starts editing it.
    final JPanel methodPanel = decorate(myMethodListTable, myMethodListModel,
                                        PhpBundle.message("PhpStepFiltersConfigurable.specify.method.name"),
                                        PhpBundle.message("PhpStepFiltersConfigurable.add.method"));
    final JPanel filePanel = ToolbarDecorator.createDecorator(myFileListTable)
      .setAddAction(new AnActionButtonRunnable() {
        @Override
        public void run(AnActionButton button) {

          // The list is copied, extended and passed back through setItems, so the model replaces
          // its rows and the table refreshes.
          final List<Ref<String>> items = new ArrayList<>(myFileListModel.getItems());
          items.add(Ref.create(""));
          myFileListModel.setItems(items);
          // The new empty row is last (with 3 existing rows its index is 3); it is selected,
          // scrolled into view and opened for editing so the user can type or browse at once.
          int index = myFileListModel.getRowCount() - 1;
          myFileListTable.getSelectionModel().setSelectionInterval(index, index);
          myFileListTable.scrollRectToVisible(myFileListTable.getCellRect(index, 0, true));
          myFileListTable.editCellAt(index, 0);
          IdeFocusManager.getInstance(myProject).requestFocus(myFileListTable.getEditorComponent(), true);
        }
      }).setRemoveAction(new AnActionButtonRunnable() {
        @Override
        public void run(AnActionButton button) {
          // Stopping the edit first commits pending cell text before rows are removed.
          myFileListTable.stopEditing();
          final List<Ref<String>> items = new ArrayList<>(myFileListModel.getItems());
          final int[] selectedRows = myFileListTable.getSelectedRows();
          items.removeAll(myFileListTable.getSelection());
          myFileListModel.setItems(items);
          if (!items.isEmpty()) {
            // The row at the first removed position is selected again, clamped to the new last
            // row: removing indices 4 and 5 of 6 rows leaves 4, so min(4, 3) = 3 is selected.
            final int row = Math.min(selectedRows[0], items.size() - 1);
            myFileListTable.getSelectionModel().addSelectionInterval(row, row);
          }
        }
      }).disableUpDownActions().createPanel();
    // Checkboxes sit on top, and the two titled table panels split the centre equally in a 2x1
    // grid.
    myMainPanel.add(myCheckBoxesPanel, BorderLayout.NORTH);
    JPanel myListTablePanels = new JPanel(new GridLayout(2, 1));
    methodPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpBundle.message("PhpStepFiltersConfigurable.title.methods")));
    myListTablePanels.add(methodPanel);
    filePanel.setBorder(IdeBorderFactory.createTitledBorder(PhpBundle.message("PhpStepFiltersConfigurable.title.files")));
    myListTablePanels.add(filePanel);
    myMainPanel.add(myListTablePanels, BorderLayout.CENTER);
  }

  /**
   * Builds the add/remove toolbar for a table whose add button asks for an entry in a dialog;
   * message is the prompt and title is the dialog title.
   */
  JPanel decorate(final TableView<Ref<String>> myListTable,
                  final ListTableModel<Ref<String>> model,
                  final @Nls String message,
                  final @Nls String title) {
    return ToolbarDecorator.createDecorator(myListTable).setAddAction(new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton button) {
        // Only a null result, from a cancelled dialog, is rejected; any other string, including an
        // empty one, becomes a row.
        String name = Messages.showInputDialog(myMainPanel, message, title, null);
        if (name != null) {
          final List<Ref<String>> items = new ArrayList<>(model.getItems());
          items.add(Ref.create(name));
          model.setItems(items);
        }
      }
    }).setRemoveAction(new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton button) {
        // Removal works like the file table's: commit the edit, drop the selected rows and
        // re-select a clamped row.
        myListTable.stopEditing();
        final List<Ref<String>> items = new ArrayList<>(model.getItems());
        final int[] selectedRows = myListTable.getSelectedRows();
        items.removeAll(myListTable.getSelection());
        model.setItems(items);
        if (!items.isEmpty()) {
          final int row = Math.min(selectedRows[0], items.size() - 1);
          myListTable.getSelectionModel().addSelectionInterval(row, row);
        }
      }
    }).disableUpDownActions().createPanel();
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // Each call compares the widgets with the current stored state, not with a snapshot taken when
    // the form was built.
    final PhpStepFiltersConfiguration.State state = PhpStepFiltersConfiguration.getInstance(myProject).getState();
    final List<String> originalSkipMethods = state.getSkippedFunctions();
    final List<String> originalSkipFiles = state.getSkippedFiles();

    // Containment is checked in both directions, so order and duplicates are ignored: [a, b]
    // against a stored [b, a] or [a, a, b] counts as unchanged.
    for (String method : PhpDebugUtil.unwrap(myMethodListModel.getItems())) {
      if (!originalSkipMethods.contains(method)) {
        return true;
      }
    }
    for (String method : originalSkipMethods) {
      if (!PhpDebugUtil.unwrap(myMethodListModel.getItems()).contains(method)) {
        return true;
      }
    }
    for (String file : PhpDebugUtil.unwrap(myFileListModel.getItems())) {
      if (!originalSkipFiles.contains(file)) {
        return true;
      }
    }
    for (String file : originalSkipFiles) {
      if (!PhpDebugUtil.unwrap(myFileListModel.getItems()).contains(file)) {
        return true;
      }
    }
    // When both lists match as sets, only the two checkboxes decide the result.
    return state.isSkipMagicMethods() != mySkipMagicMethodsCb.isSelected() ||
           state.isSkipConstructors() != mySkipConstructorsCb.isSelected();
  }

  @Override
  public void apply() {
    // Blank file rows are removed before writing, so an added row that was never filled is neither
    // saved nor kept in the table; method names are not filtered.
    simplify();
    final PhpStepFiltersConfiguration.State state = PhpStepFiltersConfiguration.getInstance(myProject).getState();
    state.setSkipMagicMethods(mySkipMagicMethodsCb.isSelected());
    state.setSkipConstructors(mySkipConstructorsCb.isSelected());
    // unwrap turns the Ref rows into plain strings for storage.
    state.setSkippedFunctions(PhpDebugUtil.unwrap(myMethodListModel.getItems()));
    state.setSkippedFiles(PhpDebugUtil.unwrap(myFileListModel.getItems()));
  }

  @Override
  public void reset() {
    final PhpStepFiltersConfiguration.State state = PhpStepFiltersConfiguration.getInstance(myProject).getState();
    mySkipMagicMethodsCb.setSelected(state.isSkipMagicMethods());
    mySkipConstructorsCb.setSelected(state.isSkipConstructors());
    // Both models are rebuilt from state, which discards unsaved rows and edits.
    myMethodListModel.setItems(new ArrayList<>(PhpDebugUtil.wrap(state.getSkippedFunctions())));
    myFileListModel.setItems(new ArrayList<>(PhpDebugUtil.wrap(state.getSkippedFiles())));
  }

  private void simplify() {
    // Rows whose path is null, empty or only whitespace are dropped, so ["a.php", "  ", ""]
    // becomes ["a.php"].
    final List<Ref<String>> items = new ArrayList<>(myFileListModel.getItems());
    for (Iterator<Ref<String>> iterator = items.iterator(); iterator.hasNext(); ) {
      final Ref<String> next = iterator.next();
      if (StringUtil.isEmptyOrSpaces(next.get())) {
        iterator.remove();
      }
    }
    // The filtered copy replaces the model's rows, and apply then reads them from the model.
    myFileListModel.setItems(items);
  }
}
