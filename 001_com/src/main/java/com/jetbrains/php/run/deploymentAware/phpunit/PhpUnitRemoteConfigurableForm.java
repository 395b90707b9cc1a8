/*
 * Base settings form for remote PhpUnit run configurations, putting a context form made by the
 * subclass above the standard PhpUnit settings panel. createComponent asks createContextForm for
 * that form and stores it in myContextConfigurationForm, and disposeUIResources later disposes it.
 * Checks that need a local file are loosened: the phar download link is hidden, any phar path is
 * accepted, and the autoloader path is judged by its extension alone.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.phpunit.PhpUnitConfigurableForm;
import com.jetbrains.php.phpunit.PhpUnitSettings;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUnitRemoteConfigurableForm<S extends PhpUnitSettings, T extends PhpUnitContextConfigurationForm> extends PhpUnitConfigurableForm<S> {
  public PhpUnitRemoteConfigurableForm(@NotNull Project project, @NotNull S settings) {
    super(project, settings);
    myDownloadPharHyperlinkLabel.setVisible(false);
  }

  @Nullable
  @Override
  protected String validateAutoloader(@NotNull String path) {
    // Only the file name's extension is compared with the PHP default extension; nothing is read
    // from disk. So "/var/app/autoload.php" passes, while "/var/app/vendor" returns the message.
    String extension = PhpFileType.INSTANCE.getDefaultExtension();
    String fileName = PathUtil.getFileName(path);
    if (!FileUtilRt.extensionEquals(fileName, extension)) {
      return PhpBundle.message("PhpUnitConfigurableForm.custom.loader.is.directory");
    }
    return null;
  }

  @Nullable
  @Override
  protected String validatePhpUnitPhar(@NotNull String path) {
    // Any phar path is accepted, so the phar field never shows an error here.
    return null;
  }


  @NotNull
  @Override
  public JComponent createComponent() {
    JPanel wrapper = new JPanel(new BorderLayout());
    // The context form is set only here, so it stays null until createComponent has run.
    myContextConfigurationForm = createContextForm(myProject, mySettings, wrapper);
    JPanel top = new JPanel(new BorderLayout());
    top.setBorder(JBUI.Borders.empty(10, 10, 0, 10));
    top.add(myContextConfigurationForm.getMainComponent(), BorderLayout.CENTER);
    wrapper.add(top, BorderLayout.NORTH);
    JComponent superComponent = super.createComponent();
    // The base form must build a panel, since the wrapper places it in the center below the
    // context form.
    assert superComponent != null;
    wrapper.add(superComponent, BorderLayout.CENTER);
    return wrapper;
  }

  @NotNull
  protected abstract T createContextForm(@NotNull Project project, @NotNull S mySettings, @NotNull JPanel wrapper);

  protected T myContextConfigurationForm;

  @Override
  public void disposeUIResources() {
    // The field is null when createComponent was never called, and then there is nothing to
    // dispose.
    if (myContextConfigurationForm != null) {
      Disposer.dispose(myContextConfigurationForm);
    }
  }
}
