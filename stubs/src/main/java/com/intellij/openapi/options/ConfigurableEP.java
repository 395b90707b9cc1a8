// Stand-in for the platform's ConfigurableEP: a settings page contributed under an extension point, by the class of its
// instance (instance=, or implementation=), created when the page is shown.
package com.intellij.openapi.options;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.serviceContainer.ComponentManagerImpl;
import com.intellij.util.xmlb.annotations.Attribute;

public class ConfigurableEP<T extends UnnamedConfigurable> {
  @Attribute("instance")
  public String instanceClass;
  @Attribute("implementation")
  public String implementationClass;

  /** The page, made by the application's container (this host creates contributed pages with no project). */
  @SuppressWarnings("unchecked")
  public T createConfigurable() {
    String name = instanceClass != null ? instanceClass : implementationClass;
    try {
      Class<?> type = Class.forName(name, true, ConfigurableEP.class.getClassLoader());
      return (T)((ComponentManagerImpl)ApplicationManager.getApplication()).instantiate(type);
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("Cannot create the settings page " + name, e);
    }
  }
}
