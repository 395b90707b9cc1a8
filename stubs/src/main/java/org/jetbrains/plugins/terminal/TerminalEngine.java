// Stand-in for the terminal plug-in's TerminalEngine: which terminal implementation a new tab uses.
package org.jetbrains.plugins.terminal;

public enum TerminalEngine {
  CLASSIC
}
