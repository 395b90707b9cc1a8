// Stand-in for the diagram framework's AbstractDiagramElementManager: what a provider's diagrams show of an element —
// which elements are nodes, the element a context selects, a node's items and the text of each.
package com.intellij.diagram;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.SimpleColoredText;

import java.util.Collection;

public abstract class AbstractDiagramElementManager<T> {
  private DiagramProvider<T> myProvider;

  public DiagramProvider<T> getUmlProvider() {
    return myProvider;
  }

  public void setUmlProvider(DiagramProvider<T> provider) {
    myProvider = provider;
  }

  public abstract boolean isAcceptableAsNode(Object element);

  /** The element a diagram is opened for in the context, or null. */
  public abstract T findInDataContext(DataContext context);

  public abstract Collection<T> findElementsInDataContext(DataContext context);

  public abstract String getElementTitle(T element);

  /** The items a node of the element lists (none by default). */
  public Object[] getNodeItems(T element) {
    return new Object[0];
  }

  public abstract SimpleColoredText getItemName(T nodeElement, Object nodeItem, DiagramBuilder builder);

  public abstract String getNodeTooltip(T element);

  public boolean canCollapse(T element) {
    return false;
  }

  public boolean isContainerFor(T container, T element) {
    return false;
  }

  /** The title of a diagram's editor: the element's title. */
  public String getEditorTitle(T element, Collection<T> additionalElements) {
    return getElementTitle(element);
  }
}
