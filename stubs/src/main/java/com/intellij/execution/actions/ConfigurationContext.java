// Stand-in for the platform's ConfigurationContext: where a run configuration is made from (the element the caret or
// selection is on).
package com.intellij.execution.actions;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationContext {
  private final @Nullable Location<PsiElement> myLocation;

  public ConfigurationContext(@Nullable PsiElement element) {
    myLocation = element != null ? new PsiLocation<>(element) : null;
  }

  public @Nullable Location getLocation() {
    return myLocation;
  }

  public @Nullable PsiElement getPsiLocation() {
    return myLocation != null ? myLocation.getPsiElement() : null;
  }

  public @Nullable Project getProject() {
    return myLocation != null ? myLocation.getProject() : null;
  }

  /** The run configuration the first registered producer that takes this context makes from it, or null. */
  public @Nullable RunnerAndConfigurationSettings getConfiguration() {
    Project project = getProject();
    if (project == null) return null;
    // Only lazy producers are tried, and the first whose setup accepts the context is returned;
    // the platform's context also asks other producers and picks the preferred configuration.
    for (Object producer : ExtensionPointName.create("com.intellij.runConfigurationProducer").getExtensionList()) {
      if (!(producer instanceof LazyRunConfigurationProducer<?> lazyProducer)) continue;
      RunnerAndConfigurationSettings settings = RunManager.getInstance(project).createConfiguration("", lazyProducer.getConfigurationFactory());
      if (setUp(lazyProducer, settings.getConfiguration())) return settings;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private <T extends RunConfiguration> boolean setUp(LazyRunConfigurationProducer<T> producer, RunConfiguration configuration) {
    return producer.setupConfigurationFromContext((T)configuration, this, new Ref<>(getPsiLocation()));
  }
}
