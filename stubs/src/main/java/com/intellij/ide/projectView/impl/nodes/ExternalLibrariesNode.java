// Stand-in for the platform's ExternalLibrariesNode: the project view's "External Libraries" node. Its children are
// the nodes the registered workspace-model nodes providers make for the entities of the project's workspace model.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.WorkspaceEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExternalLibrariesNode extends ProjectViewNode<String> {
  public ExternalLibrariesNode(Project project, ViewSettings viewSettings) {
    super(project, "External Libraries", viewSettings);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    // Children come only from the workspace-model nodes providers here, unlike the platform's
    // node, which also lists the project's libraries and SDKs.
    List<AbstractTreeNode<?>> children = new ArrayList<>();
    EntityStorage storage = WorkspaceModel.getInstance(myProject).getCurrentSnapshot();
    for (ExternalLibrariesWorkspaceModelNodesProvider provider : ExternalLibrariesWorkspaceModelNodesProvider.EP_NAME.getExtensionList()) {
      storage.entities(provider.getWorkspaceClass()).iterator().forEachRemaining(entity -> {
        AbstractTreeNode<?> node = provider.createNode((WorkspaceEntity)entity, myProject, getSettings());
        if (node != null) children.add(node);
      });
    }
    return children;
  }

  @Override
  public boolean contains(VirtualFile file) {
    for (AbstractTreeNode<?> child : getChildren()) {
      if (child instanceof ProjectViewNode<?> node && node.contains(file)) return true;
    }
    return false;
  }

  @Override
  protected void update(PresentationData presentation) {
    presentation.setPresentableText(getValue());
  }
}
