// Stand-in for the platform's SeverityRegistrar: the highlighting severities known by name (this host has the standard
// ones only; no custom severities are defined).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;

import java.util.ArrayList;
import java.util.List;

public final class SeverityRegistrar {
  /** The severities in use for the project (this host keeps one set for all projects). */
  public static SeverityRegistrar getSeverityRegistrar(com.intellij.openapi.project.Project project) {
    return com.intellij.profile.codeInspection.InspectionProfileManager.getInstance().getSeverityRegistrar();
  }

  /** The severity of that name, or null if none is registered. */
  public HighlightSeverity getSeverity(String name) {
    for (HighlightSeverity severity : HighlightSeverity.DEFAULT_SEVERITIES) {
      if (severity.getName().equals(name)) return severity;
    }
    return null;
  }

  /** The registered severities, most severe first. */
  public List<HighlightSeverity> getAllSeverities() {
    List<HighlightSeverity> severities = new ArrayList<>(List.of(HighlightSeverity.DEFAULT_SEVERITIES));
    severities.sort((a, b) -> b.compareTo(a));
    return severities;
  }

  /** The text attributes a custom severity is shown with; this host defines no custom severities, so there are none. */
  public com.intellij.openapi.editor.markup.TextAttributes getTextAttributesBySeverity(HighlightSeverity severity) {
    return null;
  }
}
