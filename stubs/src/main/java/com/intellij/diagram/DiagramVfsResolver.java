// Stand-in for the diagram framework's DiagramVfsResolver: an element's qualified name, and the element of a name, so a
// saved diagram can be opened again.
package com.intellij.diagram;

import com.intellij.openapi.project.Project;

public interface DiagramVfsResolver<T> {
  String getQualifiedName(T element);

  T resolveElementByFQN(String fqn, Project project);
}
