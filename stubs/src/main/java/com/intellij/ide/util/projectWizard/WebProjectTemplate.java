// Stand-in for the platform's WebProjectTemplate: a web project generator of the project wizard, under its id.
package com.intellij.ide.util.projectWizard;

import com.intellij.platform.WebProjectGenerator;

public abstract class WebProjectTemplate<T> extends WebProjectGenerator<T> {
  public String getId() {
    return getName();
  }
}
