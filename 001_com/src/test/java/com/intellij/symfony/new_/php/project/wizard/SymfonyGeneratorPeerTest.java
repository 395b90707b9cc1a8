/*
 * Checks the Symfony new-project wizard peer. After a version is set and the demo project type is
 * chosen, the version reads "latest" again, and validation reports a problem because no PHP
 * interpreter is configured. The generator is taken from the registered directory project
 * generators once an empty project is open.
 */
package com.intellij.symfony.new_.php.project.wizard;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class SymfonyGeneratorPeerTest {
  @Test
  void choosingAnotherProjectTypeResetsTheVersionAndNoInterpreterIsReported(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    PluginTestUtil.openProject(folder);
    SymfonyProjectGenerator generator = ExtensionPointName.<Object>create("com.intellij.directoryProjectGenerator").getExtensionList()
      .stream().filter(SymfonyProjectGenerator.class::isInstance).map(SymfonyProjectGenerator.class::cast).findFirst().orElseThrow();
    ProjectGeneratorPeer<SymfonyProjectGeneratorSettings> peer = generator.createLazyPeer().getValue();
    // The peer's component is built before its settings are used, with a fresh location field and
    // a callback that does nothing.
    peer.getComponent(new TextFieldWithBrowseButton(), () -> {});
    SymfonyProjectGeneratorSettings settings = peer.getSettings();
    settings.getVersion().set("v7.0.1");
    settings.getProjectType().set(SymfonyProjectType.DEMO);
    // Choosing DEMO after the version has been set replaces "v7.0.1" with "latest".
    assertEquals("latest", settings.getVersion().get());
    // no PHP interpreter is configured to run a downloaded composer.phar
    assertNotNull(peer.validate());
  }
}
