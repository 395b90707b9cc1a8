// Stand-in for the platform's FileChooser: a plain Swing file chooser; without a screen nothing is chosen.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JFileChooser;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileChooser {
  private FileChooser() {
  }

  public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    return chooseFiles(descriptor, null, project, toSelect);
  }

  /**
   * Unlike the platform's chooser, this Swing dialog ignores the project and the jar options, and
   * a headless run returns an empty array without asking.
   */
  public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Component parent, Project project, VirtualFile toSelect) {
    if (GraphicsEnvironment.isHeadless()) return VirtualFile.EMPTY_ARRAY;
    // toSelect only sets the starting folder, and a file opens its folder, whereas the platform
    // selects that file.
    JFileChooser chooser = new JFileChooser(toSelect == null ? null : new File(toSelect.getPath()));
    chooser.setDialogTitle(descriptor.getTitle());
    chooser.setMultiSelectionEnabled(descriptor.isChooseMultiple());
    chooser.setFileSelectionMode(descriptor.isChooseFiles() && descriptor.isChooseFolders() ? JFileChooser.FILES_AND_DIRECTORIES
                                 : descriptor.isChooseFolders() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return VirtualFile.EMPTY_ARRAY;
    File[] picked = descriptor.isChooseMultiple() ? chooser.getSelectedFiles() : new File[]{chooser.getSelectedFile()};
    List<VirtualFile> result = new ArrayList<>();
    for (File file : picked) {
      VirtualFile virtualFile = file == null ? null : LocalFileSystem.getInstance().findFileByIoFile(file);
      if (descriptor.isFileSelectable(virtualFile)) result.add(virtualFile);
    }
    return result.toArray(VirtualFile.EMPTY_ARRAY);
  }

  /** Lets the user choose files and hands the chosen ones (if any) to the callback. */
  public static void chooseFiles(FileChooserDescriptor descriptor, Project project, Component parent, VirtualFile toSelect,
                                 com.intellij.util.Consumer<? super List<VirtualFile>> callback) {
    VirtualFile[] chosen = chooseFiles(descriptor, parent, project, toSelect);
    if (chosen.length > 0) callback.consume(List.of(chosen));
  }

  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    return chooseFile(descriptor, null, project, toSelect);
  }

  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Component parent, Project project, VirtualFile toSelect) {
    VirtualFile[] files = chooseFiles(descriptor, parent, project, toSelect);
    return files.length == 0 ? null : files[0];
  }
}
