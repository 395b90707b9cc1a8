// Stand-in for the platform's SyntheticLibraryElementNode: a plug-in's library under "External Libraries", shown as its
// presentation tells, with its source roots as children.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;

public class SyntheticLibraryElementNode extends ProjectViewNode<SyntheticLibrary> {
  private final ItemPresentation myPresentation;

  public SyntheticLibraryElementNode(Project project, SyntheticLibrary library, ItemPresentation itemPresentation, ViewSettings settings) {
    super(project, library, settings);
    myPresentation = itemPresentation;
  }

  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    return new ExternalLibrariesWorkspaceModelNode(myProject, new ArrayList<>(getValue().getSourceRoots()), "", getSettings()).getChildren();
  }

  @Override
  public boolean contains(VirtualFile file) {
    return getValue().contains(file);
  }

  @Override
  protected void update(PresentationData presentation) {
    presentation.setPresentableText(myPresentation.getPresentableText());
    presentation.setLocationString(myPresentation.getLocationString());
    presentation.setIcon(myPresentation.getIcon(false));
  }
}
