// Stand-in for the platform's ElementDescriptionLocation: where an element is described (a usage view's node, a
// refactoring dialog …), with the description given when no provider has one.
package com.intellij.psi;

public abstract class ElementDescriptionLocation {
  public abstract ElementDescriptionProvider getDefaultProvider();
}
