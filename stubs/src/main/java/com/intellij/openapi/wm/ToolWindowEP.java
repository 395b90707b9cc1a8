// Stand-in for the platform's ToolWindowEP: a tool window a descriptor declares (its id and factory class); the factory is made on request.
package com.intellij.openapi.wm;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.serviceContainer.ComponentManagerImpl;
import com.intellij.util.xmlb.annotations.Attribute;

public final class ToolWindowEP {
  public static final ExtensionPointName<ToolWindowEP> EP_NAME = ExtensionPointName.create("com.intellij.toolWindow");

  @Attribute("id")
  public String id;

  @Attribute("factoryClass")
  public String factoryClass;

  public ToolWindowFactory getToolWindowFactory() {
    try {
      Class<?> type = Class.forName(factoryClass, true, ToolWindowEP.class.getClassLoader());
      return (ToolWindowFactory)((ComponentManagerImpl)ApplicationManager.getApplication()).instantiate(type);
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("tool window " + id + " names a missing factory " + factoryClass, e);
    }
  }
}
