/*
 * Maps the collected values to Xdebug 3's option names. The on/off switch becomes a mode word, and
 * the connect mode becomes its own yes-flag.
 */
package com.jetbrains.php.debug.xdebug.options;

import com.jetbrains.php.run.PhpConfigurationOption;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Xdebug 3's ini settings: xdebug.mode (debug or off), start_with_request ("req") or start_upon_error
 * ("jit"), client_port and client_host.
 */
public class Xdebug3ConfigurationOptionsProvider extends XdebugConfigurationOptionsProvider {
  @Override
  protected void addOptions(@NotNull List<PhpConfigurationOption> options, @Nullable Boolean enabled, @Nullable String remoteMode,
                            @Nullable Integer remotePort, @Nullable String remoteHost) {
    if (enabled != null) options.add(new PhpConfigurationOption("xdebug.mode", enabled ? "debug" : "off"));
    // Only the two known mode strings add an option. Any other mode string, or none, adds nothing,
    // so "foo" leaves no trace in the list.
    if ("req".equals(remoteMode)) options.add(new PhpConfigurationOption("xdebug.start_with_request", "yes"));
    if ("jit".equals(remoteMode)) options.add(new PhpConfigurationOption("xdebug.start_upon_error", "yes"));
    // As with the switch, an unset port or host adds no option at all.
    if (remotePort != null) options.add(new PhpConfigurationOption("xdebug.client_port", remotePort));
    if (remoteHost != null) options.add(new PhpConfigurationOption("xdebug.client_host", remoteHost));
  }
}
