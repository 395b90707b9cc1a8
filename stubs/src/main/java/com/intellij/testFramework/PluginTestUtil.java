// Stand-in for the platform's test framework: starts the application as the launcher does and creates
// every class that one part's descriptor registers, through the same containers the program uses.
package com.intellij.testFramework;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.serviceContainer.ComponentManagerImpl;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginTestUtil {
  private PluginTestUtil() {
  }

  /** A new application with every descriptor on the class path loaded. */
  public static ApplicationImpl startApplication() throws Exception {
    ApplicationImpl application = new ApplicationImpl();
    ApplicationManager.setApplication(application);
    ExtensionsAreaImpl.reset();
    PluginManagerCore.loadPlugins(PluginTestUtil.class.getClassLoader());
    return application;
  }

  public static Project openProject(Path folder) {
    return ProjectManager.getInstance().loadAndOpenProject(folder.toString());
  }

  public static IdeaPluginDescriptorImpl descriptor(String pluginId) {
    for (IdeaPluginDescriptorImpl plugin : PluginManagerCore.getLoadedPlugins()) {
      if (plugin.getPluginId().equals(pluginId)) return plugin;
    }
    throw new IllegalArgumentException("No descriptor " + pluginId);
  }

  /** Creates each class the descriptor registers (services in their container, extensions in their area). */
  public static Map<String, Object> createDeclaredClasses(IdeaPluginDescriptorImpl plugin, Project project) throws Exception {
    ComponentManagerImpl application = (ComponentManagerImpl)ApplicationManager.getApplication();
    Map<String, Object> created = new LinkedHashMap<>();
    for (Declaration extension : plugin.getExtensions()) {
      Class<?> declared;
      try {
        declared = PluginManagerCore.declaredClass(extension);
      }
      catch (LinkageError e) {
        // a class whose initializer fails is not created, as in the program: it counts as not created
        created.put(PluginManagerCore.declaredClassName(extension), null);
        continue;
      }
      if (declared == null) continue;
      Object instance;
      String iface = extension.get("serviceInterface");
      Class<?> service = iface != null ? Class.forName(iface, true, plugin.getClassLoader()) : declared;
      switch (extension.name()) {
        case "com.intellij.applicationService" -> instance = application.getService(service);
        case "com.intellij.projectService" -> instance = project.getService(service);
        // settings pages are made for the project (or the application) whose settings they show, as the settings dialog
        // does; find-usages handler factories are the project's extensions, made with the project they search in
        case "com.intellij.projectConfigurable", "com.intellij.findUsagesHandlerFactory" ->
          instance = ((ComponentManagerImpl)project).instantiate(declared);
        case "com.intellij.applicationConfigurable" -> instance = application.instantiate(declared);
        // an editor action's handler is made around the handler the action had before, as the editor action manager does
        case "com.intellij.editorActionHandler" -> instance = declared.getConstructor(com.intellij.openapi.editor.actionSystem.EditorActionHandler.class)
          .newInstance(com.intellij.openapi.editor.actionSystem.EditorActionManager.getInstance().getActionHandler(extension.get("action")));
        // a bean extension (a file type's brace matcher …) stands for the implementation it creates
        default -> instance = ExtensionsAreaImpl.getExtensions(extension.name()).stream()
          .map(e -> e instanceof com.intellij.util.KeyedLazyInstance<?> bean && !declared.isInstance(e) ? bean.getInstance() : e)
          .filter(declared::isInstance).findFirst().orElse(null);
      }
      // a bean that creates its implementation itself when asked (a library root's provider) stands for it once it is made
      if (instance == null && ExtensionsAreaImpl.getDeclarations(extension.name()).contains(extension)) instance = application.instantiate(declared);
      created.put(declared.getName(), instance);
    }
    for (Declaration listener : plugin.getApplicationListeners()) {
      created.put(listener.get("class"), application.instantiate(PluginManagerCore.declaredClass(listener)));
    }
    for (Declaration listener : plugin.getProjectListeners()) {
      created.put(listener.get("class"), ((ComponentManagerImpl)project).instantiate(PluginManagerCore.declaredClass(listener)));
    }
    for (Declaration action : plugin.getActions()) {
      if (action.get("class") != null) created.put(action.get("class"), application.instantiate(PluginManagerCore.declaredClass(action)));
    }
    return created;
  }
}
