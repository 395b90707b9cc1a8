/*
 * Turns a debugger entry's XML attributes into a validator and holds the text helpers its
 * subclasses share. parse picks the parser from the "name" attribute, ignoring case, and returns
 * null for any other debugger. Each subclass's validate appends its findings to a list the caller
 * passes in. The description helpers build a localized message and can add a documentation
 * reference after it.
 */
package com.jetbrains.php.debug.validation.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;
import org.xml.sax.Attributes;

public abstract class PhpDebugConfiguration {
  /**
   * Mode values that subclasses compare against the configured mode; the comparison is exact, so
   * "REQ" matches neither constant.
   */
  protected static final String REQ_MODE = "req";
  protected static final String JIT_MODE = "jit";

  public abstract void validate(@NotNull List<PhpInfoValidationMessage> messages, PhpProjectDebugConfiguration.@Nullable State state,
                                @Nullable String serverHost, @Nullable String remoteAddr, boolean docker, Project project);

  // returns null for debuggers other than Xdebug and Zend Debugger
  @Nullable
  public static PhpDebugConfiguration parse(@NotNull Project project, @NotNull Attributes attributes) {
    final String name = attributes.getValue("name");
    if (StringUtil.equalsIgnoreCase(name, "xdebug")) {
      return XdebugConfiguration.parseConfiguration(project, attributes);
    }
    else if (StringUtil.equalsIgnoreCase(name, "Zend Debugger")) {
      return ZendDebugConfiguration.parseConfiguration(attributes);
    }

    return null;
  }

  @NotNull
  @Nls
  protected static String getDescriptionByMessage(@Nls @NotNull String message, @Nullable String fullPathToDocumentation) {
    // With no documentation path, the bare message is returned, with no trailing "<br>".
    if (StringUtil.isEmpty(fullPathToDocumentation)) {
      return message;
    }
    // The documentation reference goes on its own line after an HTML break, e.g. message + "<br>"
    // + the reference text.
    return message + "<br>" + getDocumentation(fullPathToDocumentation);
  }

  @NotNull
  @Nls
  protected static String getDescription(@PropertyKey(resourceBundle = "messages.PhpBundle") @NotNull String messageKey,
                                         @Nullable String fullPathToDocumentation) {
    // Resolves the bundle key first, then reuses the message-based path so both helpers format
    // text the same way.
    final String message = PhpBundle.message(messageKey);
    return getDescriptionByMessage(message, fullPathToDocumentation);
  }

  @NotNull
  @Nls
  protected static String getDocumentation(@NotNull String fullPathToDocumentation) {
    return PhpBundle.message("php.web.server.validation.reference.to.documentation", fullPathToDocumentation);
  }

  protected static boolean isLocalhost(@Nullable String host) {
    // The literal checks are case-sensitive, so "LOCALHOST", "::1" or any other loopback form is
    // not treated as local here.
    return "localhost".equals(host) || "127.0.0.1".equals(host);
  }
}
