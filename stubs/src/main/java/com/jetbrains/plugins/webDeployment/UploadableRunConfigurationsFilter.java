// Stand-in for the Deployment plug-in's UploadableRunConfigurationsFilter: registered under
// com.jetbrains.plugins.webDeployment.uploadableRunConfigurationsFilter, it tells which run configurations may upload the
// project's files to the deployment server before they run.
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface UploadableRunConfigurationsFilter {
  ExtensionPointName<UploadableRunConfigurationsFilter> EP_NAME =
    ExtensionPointName.create("com.jetbrains.plugins.webDeployment.uploadableRunConfigurationsFilter");

  boolean isUploadBeforeRunEnabled(RunConfiguration runConfiguration);
}
