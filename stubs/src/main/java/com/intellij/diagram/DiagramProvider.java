// Stand-in for the diagram framework's DiagramProvider: a kind of diagram (registered under com.intellij.diagram.Provider),
// known by its id, that makes the data model of a diagram around an element and the managers its diagrams use.
package com.intellij.diagram;

import com.intellij.diagram.actions.DiagramCreateNewNodeElementAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class DiagramProvider<T> {
  public static final ExtensionPointName<DiagramProvider<?>> EP_NAME = ExtensionPointName.create("com.intellij.diagram.Provider");

  /** The registered provider of the id, or null. */
  @SuppressWarnings("unchecked")
  public static <T> DiagramProvider<T> findByID(String id) {
    for (DiagramProvider<?> provider : EP_NAME.getExtensionList()) {
      if (provider.getID().equals(id)) return (DiagramProvider<T>)provider;
    }
    return null;
  }

  public abstract String getID();

  public abstract String getPresentableName();

  public abstract AbstractDiagramElementManager<T> getElementManager();

  public abstract DiagramVfsResolver<T> getVfsResolver();

  public abstract DiagramDataModel<T> createDataModel(Project project, T element, VirtualFile file, DiagramPresentationModel presentationModel);

  public abstract DiagramVisibilityManager createVisibilityManager();

  public abstract DiagramItemOrderingManager createItemOrderingManager();

  public abstract DiagramNodeContentManager getNodeContentManager();

  public abstract DiagramNodeContentManager createNodeContentManager();

  public abstract DiagramRelationshipManager<T> getRelationshipManager();

  public abstract DiagramColorManager getColorManager();

  public abstract DiagramExtras<T> getExtras();

  /** Which nodes an edge drawn by hand may start and end at (any, by default). */
  public DiagramEdgeCreationPolicy<T> getEdgeCreationPolicy() {
    return null;
  }

  /** The actions that add an element (a member) to a node. */
  public DiagramCreateNewNodeElementAction<?, ?>[] getCreateNewNodeElementActions() {
    return new DiagramCreateNewNodeElementAction<?, ?>[0];
  }
}
