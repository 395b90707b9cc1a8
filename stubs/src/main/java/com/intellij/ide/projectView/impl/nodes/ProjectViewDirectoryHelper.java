// Stand-in for the platform's ProjectViewDirectoryHelper: the nodes of a folder's children in the project view (its
// folders, then its files, each by name).
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

@Service(Service.Level.PROJECT)
public final class ProjectViewDirectoryHelper {
  private final Project myProject;

  public ProjectViewDirectoryHelper(Project project) {
    myProject = project;
  }

  public static ProjectViewDirectoryHelper getInstance(Project project) {
    return project.getService(ProjectViewDirectoryHelper.class);
  }

  /**
   * The settings are only handed on to the new nodes in this stub, while the platform's helper
   * also lets them decide which folders and files show, such as flattened or hidden empty
   * packages.
   */
  public Collection<AbstractTreeNode<?>> getDirectoryChildren(PsiDirectory directory, ViewSettings settings, boolean withSubDirectories) {
    List<AbstractTreeNode<?>> children = new ArrayList<>();
    if (withSubDirectories) {
      PsiDirectory[] subdirectories = directory.getSubdirectories();
      java.util.Arrays.sort(subdirectories, Comparator.comparing(PsiDirectory::getName));
      for (PsiDirectory subdirectory : subdirectories) children.add(new PsiDirectoryNode(myProject, subdirectory, settings));
    }
    PsiFile[] files = directory.getFiles();
    java.util.Arrays.sort(files, Comparator.comparing(PsiFile::getName));
    for (PsiFile file : files) children.add(new PsiFileNode(myProject, file, settings));
    return children;
  }
}
