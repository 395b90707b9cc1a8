/*
 * Chooses which Xdebug configuration options provider to use, based on the Xdebug version reported
 * in an interpreter's cached phpinfo data. The project-and-interpreter overload looks up that
 * cached PhpInfo and hands it to the PhpInfo overload, which gets the version from
 * getXdebugVersion. A missing interpreter, missing PhpInfo or unusable version yields the default
 * provider; otherwise the version selects the Xdebug 3 or Xdebug 2 provider.
 */
package com.jetbrains.php.debug.xdebug.options;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.debug.xdebug.XdebugUtil;

import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XdebugConfigurationOptionsManager {
  @NotNull
  public static Optional<String> getXdebugVersion(@NotNull PhpInfo phpInfo) {
    // Keeps only entries whose debugger name equals "xdebug" exactly; the comparison is
    // case-sensitive.
    List<PhpDebuggerInfo> xDebuggers = ContainerUtil.filter(phpInfo.getDebuggers(), d -> d.getDebugger().equals("xdebug"));
    if (xDebuggers.isEmpty()) {
      LOGGER.warning("Xdebug not found among available debuggers");
      return Optional.empty();
    }
    // Two or more matching entries make the version ambiguous, so no version is returned rather
    // than picking one.
    if (xDebuggers.size() > 1) {
      LOGGER.warning("Several xDebugs are configured");
      return Optional.empty();
    }
    // A matching entry without a version also gives an empty result, which callers treat like a
    // missing Xdebug.
    return Optional.ofNullable(xDebuggers.get(0).getDebuggerVersion());
  }

  @NotNull
  public static XdebugConfigurationOptionsProvider getConfigurationOptionsProvider(@Nullable PhpInfo phpInfo) {
    // A null PhpInfo and an empty Optional both become a null version here, so the empty check
    // below handles both.
    Optional<String> optionalVersion = phpInfo == null ? Optional.empty() : getXdebugVersion(phpInfo);
    String xdebugVersion = optionalVersion.orElse(null);
    if (StringUtil.isEmpty(xdebugVersion)) {
      return new XdebugDefaultConfigurationOptionsProvider();
    }
    else if (XdebugUtil.isAtLeastXdebug3(xdebugVersion)) {
      return new Xdebug3ConfigurationOptionsProvider();
    }
    else {
      return new Xdebug2ConfigurationOptionsProvider();
    }
  }

  @NotNull
  public static XdebugConfigurationOptionsProvider getConfigurationOptionsProvider(@NotNull Project project,
                                                                                   @Nullable PhpInterpreter interpreter) {
    // Without an interpreter, no phpinfo lookup is made and the default provider is returned.
    return interpreter == null
           ? new XdebugDefaultConfigurationOptionsProvider()
           : getConfigurationOptionsProvider(
             PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName()));
  }

  private static final Logger LOGGER = Logger.getLogger(XdebugConfigurationOptionsManager.class.getName());
}
