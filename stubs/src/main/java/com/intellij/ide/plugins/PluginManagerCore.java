// Stand-in for the platform's plugin manager: finds every META-INF/plugin.xml on the class path and
// answers which services, extensions and listeners they declare.
package com.intellij.ide.plugins;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PluginManagerCore {
  /** The attributes that name the class a declaration asks the host to create, in the order they are looked at. */
  public static final List<String> CLASS_ATTRIBUTES =
    List.of("serviceImplementation", "implementation", "implementationClass", "instance", "class", "factoryClass", "className", "builderClass");

  private static volatile List<IdeaPluginDescriptorImpl> plugins = List.of();
  /** The loaded plugins' extensions by extension point, in load order (made once for each set of loaded plugins). */
  private static volatile Map<String, List<Declaration>> extensionsByPoint = Map.of();

  private PluginManagerCore() {
  }

  public static List<IdeaPluginDescriptorImpl> loadPlugins(ClassLoader classLoader) throws Exception {
    List<IdeaPluginDescriptorImpl> result = new ArrayList<>();
    for (URL url : Collections.list(classLoader.getResources("META-INF/plugin.xml"))) {
      result.add(new IdeaPluginDescriptorImpl(url, classLoader));
    }
    Map<String, List<Declaration>> byPoint = new HashMap<>();
    for (IdeaPluginDescriptorImpl plugin : result) {
      for (Declaration extension : plugin.getExtensions()) {
        byPoint.computeIfAbsent(extension.name(), name -> new ArrayList<>()).add(extension);
      }
    }
    byPoint.replaceAll((name, declarations) -> List.copyOf(declarations));
    extensionsByPoint = byPoint;
    plugins = List.copyOf(result);
    return plugins;
  }

  /** Whether the IDE runs from a source checkout instead of an installed build (a system property says so). */
  public static boolean isRunningFromSources() {
    return Boolean.getBoolean("idea.running.from.sources");
  }

  public static List<IdeaPluginDescriptorImpl> getLoadedPlugins() {
    return plugins;
  }

  /** The loaded plugin with the id (loaded plugins are enabled), or null. */
  public static IdeaPluginDescriptor getPlugin(com.intellij.openapi.extensions.PluginId id) {
    for (IdeaPluginDescriptorImpl plugin : plugins) {
      if (plugin.getPluginId().equals(id.getIdString())) return () -> id;
    }
    return null;
  }

  /** The loaded plugins. */
  public static IdeaPluginDescriptor[] getPlugins() {
    return plugins.stream()
      .map(plugin -> com.intellij.openapi.extensions.PluginId.getId(plugin.getPluginId()))
      .map(id -> (IdeaPluginDescriptor)() -> id)
      .toArray(IdeaPluginDescriptor[]::new);
  }

  /** The ids of plug-ins switched off (kept for this run; the host loads every descriptor it finds). */
  private static final java.util.Set<String> disabledPluginIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /** Whether the plug-in of this id is switched off. */
  public static boolean isDisabled(com.intellij.openapi.extensions.PluginId id) {
    return disabledPluginIds.contains(id.getIdString());
  }

  /** Switches the plug-in of this id on again; false when it was not off. */
  public static boolean enablePlugin(com.intellij.openapi.extensions.PluginId id) {
    return disabledPluginIds.remove(id.getIdString());
  }

  /** Whether a plug-in of this id is loaded. */
  public static boolean isPluginInstalled(com.intellij.openapi.extensions.PluginId id) {
    return plugins.stream().anyMatch(plugin -> plugin.getPluginId().equals(id.getIdString()));
  }

  /** The extensions declared for one extension point, in load order. */
  public static List<Declaration> getExtensions(String extensionPointName) {
    return extensionsByPoint.getOrDefault(extensionPointName, List.of());
  }

  public static Declaration findExtensionPoint(String extensionPointName) {
    for (IdeaPluginDescriptorImpl plugin : plugins) {
      for (Declaration point : plugin.getExtensionPoints()) {
        if (point.name().equals(extensionPointName)) return point;
      }
    }
    return null;
  }

  /** The name of the class a declaration asks for: its first class attribute, or null. */
  public static String declaredClassName(Declaration declaration) {
    for (String attribute : CLASS_ATTRIBUTES) {
      String className = declaration.get(attribute);
      if (className != null) return className;
    }
    return null;
  }

  /** The class a declaration asks for, loaded by the declaring plugin's loader. */
  public static Class<?> declaredClass(Declaration declaration) throws ClassNotFoundException {
    String className = declaredClassName(declaration);
    return className != null ? Class.forName(className, true, declaration.plugin().getClassLoader()) : null;
  }
}
