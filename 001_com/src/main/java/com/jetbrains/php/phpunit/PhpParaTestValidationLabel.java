/*
 * Shows a one-line status under a ParaTest path field and reports whether the path is acceptable.
 * The constructor builds the label and validates the initial path at once. Later calls to
 * validatePath rerun the same checks and switch the label between hidden, a warning icon and an
 * error icon, returning true only when the label ends up hidden.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.statistics.ComposerPackageVersion;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpParaTestValidationLabel extends JPanel {
  private final JBLabel myLabel;
  private final Project myProject;

  PhpParaTestValidationLabel(@NotNull Project project, @Nullable String pathToParaTest) {
    myProject = project;

    setLayout(new BorderLayout());
    myLabel = new JBLabel();
    add(myLabel);

    validatePath(pathToParaTest);
  }

  boolean validatePath(@Nullable String pathToParaTest) {
    VirtualFile paraTest = pathToParaTest != null
                           ? LocalFileSystem.getInstance().findFileByPath(pathToParaTest)
                           : null;
    final boolean isPathValid = paraTest != null;


    // An empty path, or an existing file whose path ends in "paratest_for_phpstorm", is accepted
    // here before any version check runs.
    if (StringUtil.isEmpty(pathToParaTest) || isPathValid && pathToParaTest.endsWith("paratest_for_phpstorm")) {
      myLabel.setVisible(false);
      return true;
    }


    // Every other path is version-checked first, so an outdated binary shows a warning even when
    // its name is also wrong; paraTest is null here when no file was found at the path.
    String version = validateParaTestVersion(myProject, paraTest);
    if (version != null) {
      showWarning(version);
      return false;
    }
    else if (StringUtil.isEmpty(pathToParaTest)) {
      showError(PhpBundle.message("PhpUnitConfigurableForm.phpunit.paratest.is.empty"));
      return false;
    }
    else if (!pathToParaTest.endsWith("paratest_for_phpstorm")) {
      showError(PhpBundle.message("PhpUnitConfigurableForm.specified.wrong.paratest.binary"));
      return false;
    }
    else if (!isPathValid) {
      showError(PhpBundle.message("PhpUnitConfigurableForm.can.not.find.paratest", pathToParaTest));
      return false;
    }
    else {
      myLabel.setVisible(false);
      return true;
    }
  }

  private void showWarning(@NlsSafe @NotNull String message) {
    myLabel.setVisible(true);
    myLabel.setText(message);
    myLabel.setIcon(UIUtil.getBalloonWarningIcon());
  }

  private void showError(@NlsSafe @NotNull String message) {
    myLabel.setVisible(true);
    myLabel.setText(message);
    myLabel.setIcon(UIUtil.getBalloonErrorIcon());
  }

  @NlsContexts.LinkLabel
  private static String validateParaTestVersion(@NotNull Project project, @Nullable VirtualFile paraTest) {
    ComposerPackageVersion paratestVersion = PhpUnitExecutionUtil.getParaTestVersion(project, paraTest);

    // A null version (not determined) yields no message; only a known version not greater than
    // PARATEST_SUPPORTED_VERSION produces the warning text.
    if (paratestVersion != null && !paratestVersion.isGreaterThan(PhpUnitConfigurableForm.PARATEST_SUPPORTED_VERSION)) {
      return PhpBundle.message("PhpUnitConfigurableForm.unsupported.paratest.version", paratestVersion.getVersion());
    }

    return null;
  }
}
