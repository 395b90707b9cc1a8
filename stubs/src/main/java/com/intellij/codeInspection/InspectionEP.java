// Stand-in for the platform's InspectionEP: an inspection as a plug-in declares it (short name, class, level);
// creates the inspection from its class.
package com.intellij.codeInspection;

import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.util.xmlb.annotations.Attribute;

public class InspectionEP {
  @Attribute("shortName") public String shortName;
  @Attribute("displayName") public String displayName;
  @Attribute("implementationClass") public String implementationClass;
  @Attribute("presentation") public String presentation;
  @Attribute("level") public String level;
  @Attribute("enabledByDefault") public boolean enabledByDefault;

  private PluginDescriptor myPluginDescriptor;
  private ClassLoader myClassLoader;

  /** The inspection as a loaded descriptor declares it: its attributes, its class loaded by the declaring plug-in. */
  public static InspectionEP declared(com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration declaration) {
    InspectionEP ep = new InspectionEP();
    ep.shortName = declaration.get("shortName");
    ep.displayName = declaration.get("displayName");
    ep.implementationClass = declaration.get("implementationClass");
    ep.presentation = declaration.get("presentation");
    ep.level = declaration.get("level");
    ep.enabledByDefault = Boolean.parseBoolean(declaration.get("enabledByDefault"));
    ep.myClassLoader = declaration.plugin().getClassLoader();
    return ep;
  }

  public void setPluginDescriptor(PluginDescriptor pluginDescriptor) {
    myPluginDescriptor = pluginDescriptor;
  }

  public PluginDescriptor getPluginDescriptor() {
    return myPluginDescriptor;
  }

  /** The short name declared, else the one the class gives (its simple name less "Inspection"). */
  public String getShortName() {
    if (shortName != null && !shortName.isEmpty()) return shortName;
    String simpleName = implementationClass.substring(implementationClass.lastIndexOf('.') + 1);
    return simpleName.endsWith("Inspection") ? simpleName.substring(0, simpleName.length() - "Inspection".length()) : simpleName;
  }

  public InspectionProfileEntry instantiateTool() {
    ClassLoader loader = myPluginDescriptor != null ? myPluginDescriptor.getPluginClassLoader()
                         : myClassLoader != null ? myClassLoader : getClass().getClassLoader();
    try {
      return (InspectionProfileEntry)Class.forName(implementationClass, true, loader).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create inspection " + implementationClass, e);
    }
  }
}
