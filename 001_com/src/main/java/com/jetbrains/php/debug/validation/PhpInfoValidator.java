/*
 * Turns raw phpinfo output into a list of validation messages for the project. The text is parsed
 * once. If no debugger extension version is detected, HTML install guidance is added. Otherwise
 * the parsed debug configuration checks itself against the project's saved debug settings. In both
 * cases one message about the loaded php.ini files is appended last. The package-visible static
 * helper builds the install guidance and needs no instance.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.config.phpInfo.PhpInfoParser;
import com.jetbrains.php.config.phpInfo.UserPhpInfo;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PhpInfoValidator {

  private final Project myProject;

  public PhpInfoValidator(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull List<PhpInfoValidationMessage> validate(final @NotNull String phpInfo) {
    final List<PhpInfoValidationMessage> result = new ArrayList<>();
    final UserPhpInfo parse = new PhpInfoParser().parse(phpInfo, myProject);
    // A version equal to the literal "UNKNOWN" is treated as no loaded debugger extension, so the
    // configuration checks are skipped entirely.
    if (Objects.equals(parse.getXDebugVersion(), "UNKNOWN")) {
      addXDebugInstallInfo(result);
    }
    else {
      PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();
      // The parsed configuration appends its own messages straight into result, comparing against
      // the project's stored debug state.
      parse.getPhpDebugConfiguration().validate(result, state, null, null, false, myProject);
    }

    // Additional ini paths, one per line, become the detail text of whichever ini message follows;
    // an empty list gives an empty string.
    String allPhpIni = StringUtil.join(parse.getAdditionalPhpInis(), "\n");
    // Exactly one ini message always closes the list: info when a loaded php.ini path was found,
    // error when that path is null or empty.
    if (StringUtil.isNotEmpty(parse.getPathToPhpIni())) {
      result.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.configuration.files", parse.getPathToPhpIni()),
                                               allPhpIni));
    }
    else {
      result.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.no.configuration.files"),
                                                allPhpIni));
    }
    return result;
  }

  /**
   * Appends a single error whose HTML detail holds an intro with two help links, a blank line, and
   * a numbered list of three likely load failures; the first link is also passed separately to the
   * message.
   */
  static void addXDebugInstallInfo(List<PhpInfoValidationMessage> result) {
    String XdebugLink = "https://www.jetbrains.com/help/phpstorm/configuring-xdebug.html";
    String zendDebuggerLink = "https://www.jetbrains.com/help/phpstorm/configuring-zend-debugger.html";
    HtmlBuilder builder = new HtmlBuilder();
    builder.append(PhpBundle.message("follow.this.links.to.install.and.configure.0.or.1", XdebugLink, zendDebuggerLink))
      .append(HtmlChunk.br())
      .append(HtmlChunk.br());
    builder.append(PhpBundle.message("if.you.have.already.configured.debug.extension.in.php.ini.file.check.possible.reasons.why.it.was.not.loaded"))
      .append(HtmlChunk.br());
    builder.append(HtmlChunk.tag("ol").children(
      HtmlChunk.text(PhpBundle.message("you.did.not.reload.web.server.after.changes.in.php.ini.file")).wrapWith("li"),
      HtmlChunk.text(PhpBundle.message("you.are.configuring.debug.extension.in.the.wrong.php.ini.see.the.loaded.php.ini.files.below"))
        .wrapWith("li"),
      HtmlChunk.text(PhpBundle.message("there.are.errors.on.attempt.to.load.debug.extension.e.g.version.incompatibility")).wrapWith("li")
    ));
    result.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.no.debugger.extension"),
                                              builder.toString(), XdebugLink));
  }
}
