/*
 * Links inspection options to the severity levels known to the inspection profile manager's
 * registrar. Severity names are looked up in that registrar, mapped to problem highlight types,
 * and offered as dropdown choices.
 */
package com.jetbrains.php.lang.inspections.optionsPanels

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.options.OptDropdown
import com.intellij.codeInspection.options.OptPane
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.profile.codeInspection.InspectionProfileManager
import com.intellij.profile.codeInspection.ui.LevelChooserAction
import org.intellij.lang.annotations.Language

fun getSeverity(name: String): HighlightSeverity? {
  return InspectionProfileManager.getInstance().severityRegistrar.getSeverity(name)
}
fun getProblemHighlightType(name: String): ProblemHighlightType {
  return getProblemHighlightType(getSeverity(name))
}
/**
 * Only error, warning and weak warning map directly. Any other level, including the null returned
 * for an unknown name, falls back to INFORMATION.
 */
private fun getProblemHighlightType(level: HighlightSeverity?) : ProblemHighlightType {
  return when (level) {
    HighlightSeverity.ERROR -> ProblemHighlightType.GENERIC_ERROR
    HighlightSeverity.WARNING -> ProblemHighlightType.WARNING
    HighlightSeverity.WEAK_WARNING -> ProblemHighlightType.WEAK_WARNING
    else -> ProblemHighlightType.INFORMATION
  }
}

/**
 * Each option stores the severity name as its value, so the chosen value can be passed back to
 * getSeverity or getProblemHighlightType.
 */
fun phpSeverityDropDown(@Language("jvm-field-name") bindId: String, splitLabel: String): OptDropdown {
  return OptPane.dropdown(
    bindId,
    splitLabel,
    *LevelChooserAction.getSeverities(InspectionProfileManager.getInstance().severityRegistrar)
      .map { severity -> OptPane.option(severity.name, severity.displayCapitalizedName) }
      .toTypedArray()
  )
}
