/*
 * Checks which PHP run configurations the upload-before-run filter allows to upload. The filter is
 * found among the registered filters by its type and asked about a template of each configuration
 * type: web page and remote debug runs may upload, script runs may not.
 */
package com.jetbrains.php.run.deploymentAware;

import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.run.remoteDebug.PhpRemoteDebugRunConfigurationType;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationType;
import com.jetbrains.php.run.webApp.PhpWebAppRunConfigurationType;
import com.jetbrains.plugins.webDeployment.UploadableRunConfigurationsFilter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UploadableRunConfigurationsFilterImplTest {
  @Test
  void webPageAndRemoteDebugRunsMayUploadBeforeTheyRunAndScriptsMayNot(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // orElseThrow fails the test at once if no filter of this type is registered.
    UploadableRunConfigurationsFilter filter = UploadableRunConfigurationsFilter.EP_NAME.getExtensionList().stream()
      .filter(UploadableRunConfigurationsFilterImpl.class::isInstance).findFirst().orElseThrow();
    // Each template comes from its type's first factory, created for this project.
    assertTrue(filter.isUploadBeforeRunEnabled(
      PhpWebAppRunConfigurationType.getInstance().getConfigurationFactories()[0].createTemplateConfiguration(project)));
    assertTrue(filter.isUploadBeforeRunEnabled(
      PhpRemoteDebugRunConfigurationType.getInstance().getConfigurationFactories()[0].createTemplateConfiguration(project)));
    assertFalse(filter.isUploadBeforeRunEnabled(
      PhpScriptRunConfigurationType.getInstance().getFactory().createTemplateConfiguration(project)));
  }
}
