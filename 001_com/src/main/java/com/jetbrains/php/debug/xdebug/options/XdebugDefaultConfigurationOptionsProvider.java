/*
 * Puts both versions' option sets into one list by running the Xdebug 2 and Xdebug 3 mappings in
 * turn on the same values. Enabling with port 9000 yields xdebug.remote_enable=1 and
 * xdebug.remote_port=9000, then xdebug.mode=debug and xdebug.client_port=9000.
 */
package com.jetbrains.php.debug.xdebug.options;

import com.jetbrains.php.run.PhpConfigurationOption;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * For an Xdebug of unknown version: the settings of both Xdebug 2 and 3 (each version ignores the
 * other's).
 */
public class XdebugDefaultConfigurationOptionsProvider extends XdebugConfigurationOptionsProvider {
  private final Xdebug2ConfigurationOptionsProvider myXdebug2 = new Xdebug2ConfigurationOptionsProvider();
  private final Xdebug3ConfigurationOptionsProvider myXdebug3 = new Xdebug3ConfigurationOptionsProvider();

  @Override
  protected void addOptions(@NotNull List<PhpConfigurationOption> options, @Nullable Boolean enabled, @Nullable String remoteMode,
                            @Nullable Integer remotePort, @Nullable String remoteHost) {
    // Xdebug 2's options always come first in the list, followed by Xdebug 3's.
    myXdebug2.addOptions(options, enabled, remoteMode, remotePort, remoteHost);
    myXdebug3.addOptions(options, enabled, remoteMode, remotePort, remoteHost);
  }
}
