/*
 * Web-server validator variant whose web path to the validation directory is fixed at construction
 * instead of being derived from the base directory. Its configuration check fails only when that
 * path is null or empty. When the validation script target is not a file, it builds an HTML
 * explanation naming the local directory, a sample URL that must be reachable, and the underlying
 * cause.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLocalWebServerValidator extends PhpWebServerValidator {
  /**
   * Used only to build the sample URL shown in the not-a-file message.
   */
  @NlsSafe private static final String FILE_NAME = "file_name";

  private final String myWebPathToValidationDir;

  public PhpLocalWebServerValidator(@NotNull Project project, @Nullable String webPathToValidationDir) {
    super(project);
    myWebPathToValidationDir = webPathToValidationDir;
  }

  @NlsContexts.Label
  @Nullable
  @Override
  protected String validateWebServerConfiguration(@NotNull VirtualFile baseDir, @NotNull JComponent parentComponent) {
    // Null and empty paths both fail here; otherwise null is returned, meaning no error message.
    if (StringUtil.isEmpty(myWebPathToValidationDir)) {
      return PhpBundle.message("php.web.server.validation.failed.to.find.web.path");
    }
    return null;
  }

  @Override
  protected String getWebPathToValidationDir(@NotNull VirtualFile baseDir) {
    // baseDir is ignored, so every base directory maps to the same path, which may be null.
    return myWebPathToValidationDir;
  }

  @Override
  protected @NotNull PhpInfoValidationMessage getMessageForNotAFileException(@NlsSafe @NotNull String path,
                                                                             @NlsSafe @NotNull String webPath,
                                                                             @Nullable String originalException) {
    // Ensures one trailing slash before the sample file name, e.g. "/site" becomes "/site/" and
    // the sample reads '/site/file_name'; "/site/" stays unchanged.
    String presentableWebPath = StringUtil.endsWith(webPath, "/") ? webPath : webPath + "/";
    HtmlBuilder builder = new HtmlBuilder();
    builder.append(PhpBundle.message("validation.script.will.be.created.in.0.directory",
                                     HtmlChunk.text("'" + path + "'").bold().toString())).br();
    builder.append(PhpBundle.message("files.in.the.directory.should.be.accessible.by.0.request",
                                     HtmlChunk.text("'" + presentableWebPath + FILE_NAME + "'").bold().toString()))
      .br().br();
    // originalException may be null and is passed into the message unchanged.
    builder.append(PhpBundle.message("caused.by.0", originalException));
    String message = PhpBundle.message("php.web.server.validation.script.local.result.path.mapping.check", path);
    // Reported as failed, with the short title naming the local path and the HTML built above as
    // detail.
    return PhpInfoValidationMessage.failed(message, builder.toString());
  }
}
