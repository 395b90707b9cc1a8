// Stand-in for the platform's LastRunReformatCodeOptionsProvider: the options of the last Reformat Code run, kept in
// the properties component.
package com.intellij.codeInsight.actions;

import com.intellij.ide.util.PropertiesComponent;

public class LastRunReformatCodeOptionsProvider {
  private static final String OPTIMIZE_IMPORTS_KEY = "LayoutCode.optimizeImports";
  private final PropertiesComponent myPropertiesComponent;

  public LastRunReformatCodeOptionsProvider(PropertiesComponent propertiesComponent) {
    myPropertiesComponent = propertiesComponent;
  }

  public boolean getLastOptimizeImports() {
    return myPropertiesComponent.getBoolean(OPTIMIZE_IMPORTS_KEY);
  }
}
