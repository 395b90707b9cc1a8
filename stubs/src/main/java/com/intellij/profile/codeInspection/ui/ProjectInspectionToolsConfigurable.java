// Stand-in for the platform's ProjectInspectionToolsConfigurable: the type of a project's inspections settings page (the
// host has no such page; the one-inspection settings dialog is EditInspectionToolsSettingsAction's).
package com.intellij.profile.codeInspection.ui;

import com.intellij.openapi.options.SearchableConfigurable;

public abstract class ProjectInspectionToolsConfigurable implements SearchableConfigurable {
}
