// Stand-in for the diagram framework's DiagramDataModel: the nodes and edges of one diagram, which the diagram's
// builder shows and edits through it.
package com.intellij.diagram;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;

import java.util.Collection;

public abstract class DiagramDataModel<T> {
  private final Project myProject;
  private final DiagramProvider<T> myProvider;
  private DiagramBuilder myBuilder;

  protected DiagramDataModel(Project project, DiagramProvider<T> provider) {
    myProject = project;
    myProvider = provider;
  }

  public Project getProject() {
    return myProject;
  }

  public DiagramProvider<T> getProvider() {
    return myProvider;
  }

  /** The builder that shows this model (set when the builder is made for it). */
  public DiagramBuilder getBuilder() {
    return myBuilder;
  }

  void setBuilder(DiagramBuilder builder) {
    myBuilder = builder;
  }

  public abstract Collection<? extends DiagramNode<T>> getNodes();

  public abstract Collection<? extends DiagramEdge<T>> getEdges();

  public abstract String getNodeName(DiagramNode<T> node);

  public abstract DiagramNode<T> addElement(T element);

  public abstract boolean hasElement(T element);

  public abstract void removeNode(DiagramNode<T> node);

  public abstract void removeEdge(DiagramEdge<T> edge);

  public abstract void expandNode(DiagramNode<T> node);

  public abstract void collapseNode(DiagramNode<T> node);

  /** Builds the nodes and edges again from the elements the model holds. */
  public abstract void refreshDataModel();

  public abstract ModificationTracker getModificationTracker();

  /** Whether the model is rebuilt when the PSI changes. */
  public abstract boolean isPsiListener();

  /** Makes the source code relationship an edge drawn from one node to another stands for; null when none is made. */
  public abstract DiagramEdge<T> createEdge(DiagramNode<T> from, DiagramNode<T> to);

  public abstract void dispose();
}
