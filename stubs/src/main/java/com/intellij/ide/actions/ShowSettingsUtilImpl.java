// Stand-in for the platform's ShowSettingsUtilImpl: the settings pages the loaded descriptors register
// (applicationConfigurable, and projectConfigurable for a project), as one group.
package com.intellij.ide.actions;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.serviceContainer.ComponentManagerImpl;

import java.util.ArrayList;
import java.util.List;

public final class ShowSettingsUtilImpl extends ShowSettingsUtil {
  public static ConfigurableGroup[] getConfigurableGroups(Project project, boolean withIdeSettings) {
    List<Configurable> configurables = new ArrayList<>();
    List<Declaration> declarations = new ArrayList<>();
    if (withIdeSettings) declarations.addAll(PluginManagerCore.getExtensions("com.intellij.applicationConfigurable"));
    if (project != null) declarations.addAll(PluginManagerCore.getExtensions("com.intellij.projectConfigurable"));
    for (Declaration declaration : declarations) {
      try {
        Class<?> type = PluginManagerCore.declaredClass(declaration);
        ComponentManagerImpl container = (ComponentManagerImpl)(project != null && declaration.name().endsWith("projectConfigurable")
                                                                ? project : ApplicationManager.getApplication());
        // Each page is created here at once, through the project or application container; the
        // platform instead wraps extension pages so each is created only when it is shown.
        configurables.add((Configurable)container.instantiate(type));
      }
      catch (ClassNotFoundException e) {
        throw new IllegalStateException("Cannot load settings page " + declaration, e);
      }
    }
    return new ConfigurableGroup[]{new ConfigurableGroup("Settings", configurables)};
  }
}
