/*
 * Helpers that tell Xdebug versions apart. Version strings are checked against the 2.9 and 3.0
 * thresholds. getXDebugVersion reads an interpreter's cached phpinfo and maps it to an
 * XDebugVersion, whose constants carry the ini port setting name and the command-line flags that
 * switch Xdebug off for that major version.
 */
package com.jetbrains.php.debug.xdebug;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.debug.xdebug.options.XdebugConfigurationOptionsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XdebugUtil {
  public static final int DBGP_GLOBAL_CONTEXT_ID = 1;

  private XdebugUtil() {
  }

  /**
   * True only when the whole string parses as an int: "12" is true, while "1.5" or "99999999999"
   * is false.
   */
  public static boolean isInteger(@NotNull String value) {
    try {
      Integer.parseInt(value);
      return true;
    }
    catch (NumberFormatException ignored) {
      return false;
    }
  }

  public static boolean isBeforeXdebug29(final @Nullable String xdebugVersion) {
    // A null or empty version gives false; for example "2.8.1" gives true and "2.9.0" gives false.
    Version version = StringUtil.isNotEmpty(xdebugVersion) ? Version.parseVersion(xdebugVersion) : null;
    return version != null && version.lessThan(2, 9);
  }

  public static boolean isAtLeastXdebug3(final @Nullable String xdebugVersion) {
    // A null or empty version gives false; for example "3.0.0" gives true and "2.9.8" gives false.
    Version version = StringUtil.isNotEmpty(xdebugVersion) ? Version.parseVersion(xdebugVersion) : null;
    return version != null && version.isOrGreaterThan(3, 0);
  }

  public static XDebugVersion getXDebugVersion(final @NotNull Project project) {
    final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
    final PhpInterpreter interpreter = facade.getInterpreter();
    // Uses the project's configured interpreter; when none is set the result is UNKNOWN, never
    // null.
    return interpreter == null ? XDebugVersion.UNKNOWN : getXDebugVersion(interpreter, project);
  }

  public static XDebugVersion getXDebugVersion(final @NotNull PhpInterpreter interpreter, @NotNull Project project) {
    // The cached phpinfo is used first; on a miss it is refreshed with updateAnGet, which may
    // still yield null.
    PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
    if (info == null) {
      info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).updateAnGet(project, interpreter.getName(), null);
    }

    // Missing phpinfo, a missing version, or an empty version all give UNKNOWN. A version of 3.0
    // or above gives VERSION3, and other versions give VERSION2.
    return Optional.ofNullable(info)
      .flatMap(XdebugConfigurationOptionsManager::getXdebugVersion)
      .filter(it -> !it.isEmpty())
      .map(v -> isAtLeastXdebug3(v) ? XDebugVersion.VERSION3 : XDebugVersion.VERSION2)
      .orElse(XDebugVersion.UNKNOWN);
  }

  public enum XDebugVersion {
    /**
     * Version 2 is switched off with three -d flags covering remote debugging, default features
     * and the profiler, while version 3 needs only mode=off. UNKNOWN adds no flags and uses a
     * combined port name for messages.
     */
    VERSION2("xdebug.remote_port", Arrays.asList("-dxdebug.remote_enable=false",
                                                 "-dxdebug.default_enable=false",
                                                 "-dxdebug.profiler_enable=0"), "2"),
    VERSION3("xdebug.client_port", Collections.singletonList("-dxdebug.mode=off"), "3"),
    UNKNOWN("xdebug.remote_port/xdebug.client_port", Collections.emptyList(), "UNKNOWN");

    private final String myPortSetting;
    private final List<String> myDisableSettings;
    private final @Nls String myVersionString;

    /**
     * The parameters are declared nullable, but every constant passes non-null values, so the
     * getters return non-null.
     */
    XDebugVersion(@Nullable String portSetting, @Nullable List<String> disableSettings, @Nls String versionString) {
      myPortSetting = portSetting;
      myDisableSettings = disableSettings;
      myVersionString = versionString;
    }

    public String getPortSetting() {
      return myPortSetting;
    }

    public List<String> getDisableSettings() {
      return myDisableSettings;
    }

    @Override
    @Nls
    public String toString() {
      return myVersionString;
    }
  }
}
