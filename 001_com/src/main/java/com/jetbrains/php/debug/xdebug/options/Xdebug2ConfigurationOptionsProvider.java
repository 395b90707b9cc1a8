/*
 * Turns the values the base provider collected into Xdebug 2's ini options. Each value left unset
 * (null) adds nothing, so the list holds from none to four entries, in the order enable, mode,
 * port, host.
 */
package com.jetbrains.php.debug.xdebug.options;

import com.jetbrains.php.run.PhpConfigurationOption;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Xdebug 2's ini settings: xdebug.remote_enable, remote_mode, remote_port and remote_host.
 */
public class Xdebug2ConfigurationOptionsProvider extends XdebugConfigurationOptionsProvider {
  @Override
  protected void addOptions(@NotNull List<PhpConfigurationOption> options, @Nullable Boolean enabled, @Nullable String remoteMode,
                            @Nullable Integer remotePort, @Nullable String remoteHost) {
    // Xdebug 2 takes the switch as a number, so true becomes 1 and false becomes 0.
    if (enabled != null) options.add(new PhpConfigurationOption("xdebug.remote_enable", enabled ? 1 : 0));
    if (remoteMode != null) options.add(new PhpConfigurationOption("xdebug.remote_mode", remoteMode));
    if (remotePort != null) options.add(new PhpConfigurationOption("xdebug.remote_port", remotePort));
    if (remoteHost != null) options.add(new PhpConfigurationOption("xdebug.remote_host", remoteHost));
  }
}
