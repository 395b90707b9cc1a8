// Stand-in for the platform's LineMarkerProviderDescriptor: a line marker provider the settings list by name and icon.
package com.intellij.codeInsight.daemon;

import javax.swing.Icon;

public abstract class LineMarkerProviderDescriptor implements LineMarkerProvider {
  public abstract String getName();

  public Icon getIcon() {
    return null;
  }
}
