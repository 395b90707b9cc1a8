package com.jetbrains.php.feedback

import org.jetbrains.annotations.NonNls

/**
 * Resource bundle path for the survey's message keys; it must match where the properties file
 * lives.
 */
@NonNls
private const val BUNDLE: String = "messages.SymfonySupportSurveyBundle"
