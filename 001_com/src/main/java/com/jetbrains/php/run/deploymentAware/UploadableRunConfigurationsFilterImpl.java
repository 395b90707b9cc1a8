/*
 * Decides which run configurations offer upload before run: only PHP remote debug and PHP web app
 * configurations qualify.
 */
package com.jetbrains.php.run.deploymentAware;

import com.intellij.execution.configurations.RunConfiguration;
import com.jetbrains.php.run.remoteDebug.PhpRemoteDebugRunConfiguration;
import com.jetbrains.php.run.webApp.PhpWebAppRunConfiguration;
import com.jetbrains.plugins.webDeployment.UploadableRunConfigurationsFilter;

public final class UploadableRunConfigurationsFilterImpl implements UploadableRunConfigurationsFilter {

  @Override
  public boolean isUploadBeforeRunEnabled(final RunConfiguration runConfiguration) {
    // Any other type returns false, and so does null, since instanceof is false for null.
    return runConfiguration instanceof PhpRemoteDebugRunConfiguration || runConfiguration instanceof PhpWebAppRunConfiguration;
  }
}
