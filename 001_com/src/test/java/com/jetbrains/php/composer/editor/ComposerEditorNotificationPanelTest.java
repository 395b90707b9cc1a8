/*
 * Checks the editor notification bar for composer.json. The provider gives nothing for a PHP file.
 * For composer.json it gives a bar whose install link, when clicked, runs composer install, which
 * shows as vendor/autoload.php appearing.
 */
package com.jetbrains.php.composer.editor;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationProvider;
import com.intellij.ui.HyperlinkLabel;
import com.jetbrains.php.composer.actions.ComposerInstallActionTest;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ComposerEditorNotificationPanelTest {
  @Test
  void composerJsonEditorGetsABarWhoseInstallLinkRunsComposerInstall(@TempDir Path folder) throws Exception {
    assumeTrue(PhpScriptRunConfigurationTest.onPath("composer"), "composer is not installed");
    Files.writeString(folder.resolve("composer.json"), "{\"name\": \"acme/app\", \"require\": {}}");
    Files.writeString(folder.resolve("index.php"), "<?php\n");
    Project project = ComposerInstallActionTest.openTrustedProject(folder);
    // The provider is picked by type from the registered notification providers; orElseThrow fails
    // if none is registered.
    EditorNotificationProvider provider = EditorNotificationProvider.EP_NAME.getExtensionList().stream()
      .filter(ComposerEditorNotificationPanelProvider.class::isInstance).findFirst().orElseThrow();
    VirtualFile composerJson = LocalFileSystem.getInstance().findFileByPath(folder.resolve("composer.json").toString());
    // A PHP file gets no notification data.
    assertNull(provider.collectNotificationData(project, LocalFileSystem.getInstance().findFileByPath(folder.resolve("index.php").toString())));

    // the bar of composer.json's editor (no editor window here), in a component that gives the project as the editor does
    JComponent bar = provider.collectNotificationData(project, composerJson).apply(null);
    JPanel editor = new JPanel();
    // The client property is keyed by the name of the PROJECT data key. Data lookups from the
    // bar's link can then find the project.
    editor.putClientProperty(CommonDataKeys.PROJECT.getName(), project);
    editor.add(bar);
    // The install link is the first child of the bar's third child; the casts fail if that layout
    // changes.
    HyperlinkLabel install = (HyperlinkLabel)((JPanel)bar.getComponent(2)).getComponent(0);
    // The click is dispatched straight to the label, a single click at 0,0.
    install.dispatchEvent(new MouseEvent(install, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));

    Path autoload = folder.resolve("vendor/autoload.php");
    // The loop polls up to 600 times at 100 ms, about 60 s.
    for (int i = 0; i < 600 && !Files.exists(autoload); i++) Thread.sleep(100);
    assertTrue(Files.exists(autoload));
  }
}
