package com.jetbrains.php.debug.xdebug.options;

import com.jetbrains.php.run.PhpConfigurationOption;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects how Xdebug is to be run (on or off, when it connects, to which host and port) and gives
 * the "-d" options that say so in the ini settings of the Xdebug version at hand.
 */
public abstract class XdebugConfigurationOptionsProvider {
  /**
   * Boxed so that null means "not set", and unset values produce no option.
   */
  private Boolean myEnabled;
  private String myRemoteMode;
  private Integer myRemotePort;
  private String myRemoteHost;

  @NotNull
  public XdebugConfigurationOptionsProvider enable() {
    // Setters return this for chaining, and a later call overwrites an earlier one.
    myEnabled = true;
    return this;
  }

  @NotNull
  public XdebugConfigurationOptionsProvider disable() {
    myEnabled = false;
    return this;
  }

  /**
   * "req" connects when the script starts, "jit" when an error occurs.
   */
  @NotNull
  public XdebugConfigurationOptionsProvider addXdebugRemoteMode(@NotNull String mode) {
    myRemoteMode = mode;
    return this;
  }

  @NotNull
  public XdebugConfigurationOptionsProvider addXdebugRemotePort(int port) {
    myRemotePort = port;
    return this;
  }

  @NotNull
  public XdebugConfigurationOptionsProvider addXdebugRemoteHost(@Nullable String host) {
    myRemoteHost = host;
    return this;
  }

  /**
   * Builds a fresh list on every call, so setter calls made in between are reflected.
   */
  @NotNull
  public List<PhpConfigurationOption> createXdebugConfigurations() {
    List<PhpConfigurationOption> options = new ArrayList<>();
    addOptions(options, myEnabled, myRemoteMode, myRemotePort, myRemoteHost);
    return options;
  }

  /**
   * Adds the options for the values that were set (null: not set).
   */
  protected abstract void addOptions(@NotNull List<PhpConfigurationOption> options, @Nullable Boolean enabled, @Nullable String remoteMode,
                                     @Nullable Integer remotePort, @Nullable String remoteHost);
}
