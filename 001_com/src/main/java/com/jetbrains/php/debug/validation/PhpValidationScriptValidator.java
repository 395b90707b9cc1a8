/*
 * Checks a web server setup with a validation script reached at a web path supplied at
 * construction, instead of one derived from the project's base directory. The base validator
 * drives the checks through these overrides. The script's reply is read by the section_name-based
 * parser of the V2 configuration class.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;

import java.io.BufferedReader;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpValidationScriptValidator extends PhpWebServerValidator {
  private final String myWebPathToValidationDir;

  public PhpValidationScriptValidator(Project project, String webPathToValidationDir) {
    super(project);
    myWebPathToValidationDir = webPathToValidationDir;
  }

  @Override
  protected @NotNull PhpInfoValidationMessage getMessageForNotAFileException(@NotNull String path,
                                                                             @NotNull String webPath,
                                                                             @Nullable @NlsContexts.Label String originalException) {
    // Uses a generic failed label when no original message is supplied, and attaches no extra
    // description.
    return PhpInfoValidationMessage.failed(originalException == null ? PhpBundle.message("label.failed") : originalException, null);
  }

  @Override
  protected @Nullable String validateWebServerConfiguration(@NotNull VirtualFile baseDir, @NotNull JComponent parentComponent) {
    // StringUtil.isEmpty treats both null and "" as empty, so a missing web path yields an error
    // message; null means there is nothing to report.
    if (StringUtil.isEmpty(myWebPathToValidationDir)) {
      return PhpBundle.message("php.web.server.validation.failed.to.find.web.path");
    }
    else {
      return null;
    }
  }

  @Override
  protected @NotNull String getScriptFile() {
    return "phpstorm_debug.php";
  }

  @Override
  protected String getWebPathToValidationDir(@NotNull VirtualFile baseDir) {
    // The base directory is ignored; the path fixed at construction is returned every time.
    return myWebPathToValidationDir;
  }

  @Override
  protected boolean uploadScript() {
    // Returns false, so this validator does not ask for the script to be uploaded.
    return false;
  }

  @Override
  protected @NotNull PhpWebServerEnvironmentConfiguration getConfiguration(BufferedReader bufferedReader) throws PhpWebServerValidationException {
    // The reply is handed to the V2 parser, which matches elements by their section_name
    // attribute.
    return PhpWebServerEnvironmentConfigurationV2.parse(myProject, bufferedReader);
  }
}
