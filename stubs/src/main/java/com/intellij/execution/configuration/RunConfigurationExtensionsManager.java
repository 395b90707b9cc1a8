// Stand-in for the platform's RunConfigurationExtensionsManager: reads and writes the settings of the registered extensions of a run
// configuration, each in an "extension" child element named by the extension.
package com.intellij.execution.configuration;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class RunConfigurationExtensionsManager<U extends RunConfiguration, T extends RunConfigurationExtensionBase<U>> {
  private static final String EXTENSION_ROOT_ATTR = "extension";
  protected final ExtensionPointName<T> myExtensionPointName;

  public RunConfigurationExtensionsManager(@NotNull ExtensionPointName<T> extensionPointName) {
    myExtensionPointName = extensionPointName;
  }

  public void readExternal(@NotNull U configuration, @NotNull Element parentNode) {
    for (Element child : parentNode.getChildren(EXTENSION_ROOT_ATTR)) {
      String name = child.getAttributeValue("name");
      for (T extension : myExtensionPointName.getExtensionList()) {
        if (extension.getSerializationId().equals(name)) extension.readExternal(configuration, child);
      }
    }
  }

  public void writeExternal(@NotNull U configuration, @NotNull Element parentNode) {
    for (T extension : myExtensionPointName.getExtensionList()) {
      Element child = new Element(EXTENSION_ROOT_ATTR);
      child.setAttribute("name", extension.getSerializationId());
      extension.writeExternal(configuration, child);
      if (child.getAttributes().size() > 1 || !child.getContent().isEmpty()) parentNode.addContent(child);
    }
  }

  /** Lets each registered extension change the command line a configuration is about to run. */
  public void patchCommandLine(@NotNull U configuration, com.intellij.execution.configurations.RunnerSettings runnerSettings,
                               @NotNull com.intellij.execution.configurations.GeneralCommandLine cmdLine, @NotNull String runnerId,
                               @NotNull com.intellij.execution.Executor executor) throws com.intellij.execution.ExecutionException {
    for (T extension : myExtensionPointName.getExtensionList()) {
      extension.patchCommandLine(configuration, runnerSettings, cmdLine, runnerId, executor);
    }
  }

  /** Lets each registered extension add its settings to a configuration just made from a place in the code. */
  public void extendCreatedConfiguration(@NotNull U configuration, @NotNull com.intellij.execution.Location<?> location) {
    for (T extension : myExtensionPointName.getExtensionList()) {
      extension.extendCreatedConfiguration(configuration, location);
    }
  }
}
