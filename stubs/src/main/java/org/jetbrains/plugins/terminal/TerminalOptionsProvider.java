// Stand-in for the terminal plug-in's TerminalOptionsProvider: the terminal's settings (here only the engine of new tabs).
package org.jetbrains.plugins.terminal;

public final class TerminalOptionsProvider {
  private static final TerminalOptionsProvider INSTANCE = new TerminalOptionsProvider();

  public static TerminalOptionsProvider getInstance() {
    return INSTANCE;
  }

  public TerminalEngine getTerminalEngine() {
    // Always CLASSIC in this stub, unlike the plug-in, which returns the engine chosen in the
    // terminal's settings.
    return TerminalEngine.CLASSIC;
  }
}
