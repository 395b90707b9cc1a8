/*
 * Backs a settings page where the user edits the list of files a quality tool skips. The
 * constructor builds a toolbar of add, remove and clear actions over a table whose model holds a
 * working copy of the tool's black list. Edits touch only that copy and raise a modified flag.
 * apply() writes the copy into the black list and restarts code analysis, while reset() restores
 * the last committed snapshot and drops pending edits.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.table.JBTable;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolsIgnoreFilesConfigurable implements SearchableConfigurable {

    /**
     * The tool's persisted black list, fetched once per project at construction; the table model
     * writes into it only on commit.
     */
    private final QualityToolBlackList myBlackList;
    private final QualityToolType<?> myQualityToolType;
    @NotNull private final Project myProject;

    private JPanel myIgnoreFilesPanel;
    private JPanel myBlackListToolbarPanel;
    private JBTable myBlackListTable;
    private final BlackListTableModel myBlackListTableModel;
    
    public QualityToolsIgnoreFilesConfigurable(@NotNull QualityToolType<?> qualityToolType, @NotNull Project project) {
        myBlackList = qualityToolType.getQualityToolBlackList(project);
        myQualityToolType = qualityToolType;
        myProject = project;
        myIgnoreFilesPanel.setMinimumSize(new Dimension(500, 500));

        DefaultActionGroup group = new DefaultActionGroup();
        group.add(new AnAction(PhpBundle.message("action.add.file.s.to.list.text"), null, AllIcons.General.Add) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                // The actions are created before the model field is assigned further down, so the
                // field is read when the action fires, not when it is built.
                if (myBlackListTableModel != null) {
                    doChooseFiles(project, myBlackListTableModel::addAll);
                }
            }
        });
        group.add(new DumbAwareAction(PhpBundle.message("quality.tool.action.remove.file.s.from.list.text"), null, AllIcons.General.Remove) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                removeSelectedFilesFromBlackList();
            }

            @Override
            public void update(@NotNull AnActionEvent e) {
                // Removal is enabled only while at least one table row is selected.
                e.getPresentation().setEnabled(myBlackListTable.getSelectedRows().length > 0);
            }

            @Override
            public @NotNull ActionUpdateThread getActionUpdateThread() {
                // Asks the platform to run update() on a background thread, where it reads only
                // the table selection.
                return ActionUpdateThread.BGT;
            }
        });
        group.add(new AnAction(PhpBundle.message("quality.tool.action.clean.list.text"), null, AllIcons.Actions.Cancel) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                if (myBlackListTableModel != null) {
                    myBlackListTableModel.clear();
                }
            }
        });

        myBlackListToolbarPanel.add(ActionManager.getInstance().createActionToolbar("PhpQualityToolProjectConfigurable", group, true).getComponent(), BorderLayout.CENTER);
        // The model must exist before it is set on the table, because the table reads rows and
        // columns from it.
        myBlackListTableModel = createTableModel();
        myBlackListTable.setModel(myBlackListTableModel);
        myIgnoreFilesPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpBundle.message("quality.tool.border.title.ignored.files")));
    }

    private void removeSelectedFilesFromBlackList() {
        if (myBlackListTableModel != null) {
            myBlackListTableModel.removeAll(myBlackListTable.getSelectedRows());
        }
    }


    private void doChooseFiles(@NotNull Project project,  @NotNull Consumer<? super List<VirtualFile>> consumer) {
        // The descriptor allows plain files only, with no folders or jar contents, and several at
        // once; browsing starts at the project base directory and the chosen files go to the
        // consumer.
        FileChooser.chooseFiles(new FileChooserDescriptor(true, false, false, false, false, true),
                project, myIgnoreFilesPanel.getParent(), project.getBaseDir(), consumer);
    }

    @Override
    public void apply() throws ConfigurationException {
        if (myBlackListTableModel != null) {
            myBlackListTableModel.commit();
        }
        // Restarting analysis makes open files be checked again under the new ignore list.
        DaemonCodeAnalyzer.getInstance(myProject).restart();
    }
    @Override
    @Nullable
    public JComponent createComponent() {
        return myIgnoreFilesPanel;
    }

    @Override
    public boolean isModified() {
        return myBlackListTableModel != null && myBlackListTableModel.isModified();
    }

    @Override
    public void reset() {
        if (myBlackListTableModel != null) {
            myBlackListTableModel.reset();
        }
    }

    /**
     * The index advances in step with the editable list, which is the table's row order; matching
     * rows are added to the selection, and rows already selected stay selected.
     */
    public void selectFiles(@NotNull Collection<VirtualFile> files) {
        int index = 0;
        for (VirtualFile file : myBlackListTableModel.getEditableFileList()) {
            if (files.contains(file)) {
                myBlackListTable.addRowSelectionInterval(index, index);
            }
            ++index;
        }
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Title) String getDisplayName() {
        return PhpBundle.message("quality.tool.ignored.files", myQualityToolType.getDisplayName());
    }

    public @NotNull String getId() {
        // Class.toString() includes the "class " prefix, so the id is "class " plus the full class
        // name followed directly by the tool's display name.
        return this.getClass() + myQualityToolType.getDisplayName();
    }

    @NotNull
    public BlackListTableModel createTableModel() {
        return new BlackListTableModel(myBlackList);
    }

    /**
     * Keeps two lists: a committed snapshot and an editable copy shown in the table, and tracks
     * whether the copy has changed since the last commit or reset.
     */
    public static class BlackListTableModel extends AbstractTableModel {

        /**
         * Snapshot of the last committed state; reset() restores from it.
         */
        private final List<VirtualFile> myFiles;
        private final QualityToolBlackList myBlackList;
        private final List<VirtualFile> myEditableFileList = new ArrayList<>();
        private boolean myModifiedFlag = false;

        public BlackListTableModel(@NotNull QualityToolBlackList blackList) {
            myBlackList = blackList;
            // Separate copies, so edits to the table list never change the snapshot until
            // commit().
            myFiles = new ArrayList<>(blackList.getFiles());
            myEditableFileList.addAll(blackList.getFiles());
        }

        @Override
        public int getRowCount() {
            return myEditableFileList.size();
        }

        @Override
        public int getColumnCount() {
            // Column 0 shows the file's presentable name and column 1 its full path.
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return switch (columnIndex) {
                case 0 -> myEditableFileList.get(rowIndex).getPresentableName();
                case 1 -> myEditableFileList.get(rowIndex).getPath();
                default -> null;
            };
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case 0 -> PhpBundle.message("name");
                case 1 -> PhpBundle.message("include.path.column.info");
                default -> null;
            };
        }

        public void reset() {
            myEditableFileList.clear();
            myEditableFileList.addAll(myFiles);
            myModifiedFlag = false;
            fireTableDataChanged();
        }

        /**
         * The snapshot is updated first, then the black list is cleared and refilled file by file,
         * so it ends up holding exactly the editable list.
         */
        public void commit() {
            myFiles.clear();
            myFiles.addAll(myEditableFileList);
            myBlackList.clear();
            myFiles.forEach(myBlackList::addFile);
            myModifiedFlag = false;
        }

        public boolean isModified() {
            return myModifiedFlag;
        }


        public void removeAll(int[] rows) {
            // A null or empty selection returns early, leaving the modified flag unchanged.
            if (rows == null || rows.length == 0) return;
            // Rows are turned into files before anything is removed, because removing by index one
            // at a time would shift later rows: rows {1,3} of [a,b,c,d] collect b and d and leave
            // [a,c].
            final List<VirtualFile> fileToRemove = new ArrayList<>();
            for (int row : rows) {
                fileToRemove.add(myEditableFileList.get(row));
            }
            myEditableFileList.removeAll(fileToRemove);
            myModifiedFlag = true;
            fireTableDataChanged();
        }

        public void addAll(List<VirtualFile> files) {
            // Files already in the table are skipped, so adding an ignored file again does not
            // create a duplicate row; the flag is set even if nothing new was added.
            myEditableFileList.addAll(ContainerUtil.filter(files, file -> !myEditableFileList.contains(file)));
            myModifiedFlag = true;
            fireTableDataChanged();
        }

        public void clear() {
            myEditableFileList.clear();
            myModifiedFlag = true;
            fireTableDataChanged();
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<VirtualFile> getEditableFileList() {
            return myEditableFileList;
        }
    }
}
