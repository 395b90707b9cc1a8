// Stand-in for the platform's WebProjectTemplate: a web project generator of the project wizard, under its id, with
// the one peer its wizard steps share.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.WebProjectGenerator;

public abstract class WebProjectTemplate<T> extends WebProjectGenerator<T> {
  private NotNullLazyValue<ProjectGeneratorPeer<T>> myPeer;

  public String getId() {
    return getName();
  }

  /** The template's one peer, made when first asked for: the wizard's steps share its settings. */
  public synchronized NotNullLazyValue<ProjectGeneratorPeer<T>> createLazyPeer() {
    if (myPeer == null) myPeer = NotNullLazyValue.lazy(this::createPeer);
    return myPeer;
  }
}
