/*
 * Builds one plain-text report from a PhpInfo and optional non-persisted info, and shows it
 * read-only in a scrolling text area. The text is computed once in the constructor, before init(),
 * because init() has the DialogWrapper call createCenterPanel, which reads myText. Both show
 * methods build the same dialog; the second passes no project to it.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Component;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows what an interpreter's phpinfo told: its version, configuration files, debuggers, loaded extensions and
 * configuration options.
 */
public final class PhpInfoDialog extends DialogWrapper {
  private final String myText;

  private PhpInfoDialog(@Nullable Project project, @NotNull PhpInfo info, @Nullable PhpNonPersistedInfo nonPersistedInfo) {
    super(project, true);
    myText = describe(info, nonPersistedInfo);
    setTitle("PHP " + info.getVersion());
    init();
  }

  public static void show(@NotNull Project project, @NotNull PhpInfo info, @Nullable PhpNonPersistedInfo nonPersistedInfo) {
    new PhpInfoDialog(project, info, nonPersistedInfo).show();
  }

  /** Shows the dialog for a settings form (the form's project is not known there). */
  public static void show(@NotNull Component parent, @NotNull PhpInfo info, @Nullable PhpNonPersistedInfo nonPersistedInfo) {
    new PhpInfoDialog(null, info, nonPersistedInfo).show();
  }

  static @NotNull String describe(@NotNull PhpInfo info, @Nullable PhpNonPersistedInfo nonPersistedInfo) {
    StringBuilder text = new StringBuilder();
    text.append("PHP version: ").append(info.getVersion()).append('\n');
    text.append("Configuration file: ").append(info.getConfigurationFile()).append('\n');
    text.append("Additional .ini files: ").append(info.getAdditionalPhpIni()).append('\n');
    for (PhpDebuggerInfo debugger : info.getDebuggers()) {
      text.append("Debugger: ").append(debugger).append('\n');
    }
    text.append("\nLoaded extensions:\n");
    // The TreeSet sorts extension names alphabetically and drops duplicates, so the listed order
    // does not depend on the order phpinfo reported.
    for (String extension : new TreeSet<>(info.getLoadedExtensions())) {
      text.append("  ").append(extension).append('\n');
    }
    // Copying into a TreeMap sorts the options by name. putAll then lets a non-persisted value
    // replace a persisted one with the same name, so a memory_limit present in both sources shows
    // the non-persisted value.
    Map<String, String> options = new TreeMap<>(info.getConfigurationOptions());
    if (nonPersistedInfo != null) options.putAll(nonPersistedInfo.getConfigurationOptions());
    text.append("\nConfiguration options:\n");
    options.forEach((name, value) -> text.append("  ").append(name).append(" = ").append(value).append('\n'));
    return text.toString();
  }

  @Override
  protected @NotNull JComponent createCenterPanel() {
    // 25 rows by 80 columns only sets the preferred size; longer text is reached through the
    // scroll pane.
    JTextArea area = new JTextArea(myText, 25, 80);
    area.setEditable(false);
    return new JScrollPane(area);
  }
}
