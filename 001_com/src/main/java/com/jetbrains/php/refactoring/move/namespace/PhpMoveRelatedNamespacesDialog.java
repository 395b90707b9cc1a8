package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the other declarations that move with a namespace (one row each: the file, its new namespace and the directory
 * it goes to, which the user may change); OK gives the files that change directory.
 */
public class PhpMoveRelatedNamespacesDialog extends DialogWrapper {
  private final Project myProject;
  private final List<PhpMoveNamespaceData> myMoveData;
  /**
   * There is one field per entry of myMoveData, in the same order. doOKAction pairs fields and
   * entries by index, so rows must be added in list order.
   */
  private final List<JTextField> myDirectoryFields = new ArrayList<>();
  /**
   * This map is replaced only when OK succeeds. A cancelled dialog, or one not yet confirmed,
   * gives an empty map.
   */
  private Map<String, PhpFileCreationInfo> myFileMoveData = new HashMap<>();

  public PhpMoveRelatedNamespacesDialog(@NotNull Project project, @NotNull List<PhpMoveNamespaceData> moveData) {
    super(project, false);
    myProject = project;
    myMoveData = moveData;
    setTitle(PhpBundle.message("refactoring.move.related.namespace.title"));
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    // Zero rows means as many rows as needed. Each entry fills three cells: file name, new
    // namespace, directory field.
    JPanel panel = new JPanel(new GridLayout(0, 3, 8, 4));
    for (PhpMoveNamespaceData data : myMoveData) {
      panel.add(new JLabel(data.getNamespace().getContainingFile().getName()));
      panel.add(new JLabel(data.getNewNamespaceName()));
      JTextField field = new JTextField(data.getDirectory());
      myDirectoryFields.add(field);
      panel.add(field);
    }
    return panel;
  }

  @Override
  protected void doOKAction() {
    // The map is built apart and published only after every entry has passed. A validation error
    // therefore leaves the previous result in place.
    Map<String, PhpFileCreationInfo> fileMoveData = new HashMap<>();
    try {
      for (int i = 0; i < myMoveData.size(); i++) {
        PhpMoveNamespaceData data = myMoveData.get(i);
        // The trimmed text is written back into the data so that later readers see the edited
        // directory.
        data.setDirectory(myDirectoryFields.get(i).getText().trim());
        // A declaration with no file on disk, or a file with no parent, is skipped.
        VirtualFile file = data.getNamespace().getContainingFile().getVirtualFile();
        // a file that stays in its directory keeps its place
        if (file == null || file.getParent() == null || FileUtil.pathsEqual(file.getParent().getPath(), data.getDirectory())) continue;
        fileMoveData.put(file.getPath(), PhpFileCreationInfo.generateConfiguration(myProject, data.getDirectory(), file.getName()));
      }
    }
    catch (PhpFilePathValidationException e) {
      // The error is shown inside the dialog, which stays open so the directory can be corrected.
      setErrorText(e.getMessage());
      return;
    }
    myFileMoveData = fileMoveData;
    super.doOKAction();
  }

  /** The old path of each file that moves, to where it goes. */
  public @NotNull Map<String, PhpFileCreationInfo> getFileMoveData() {
    return myFileMoveData;
  }
}
