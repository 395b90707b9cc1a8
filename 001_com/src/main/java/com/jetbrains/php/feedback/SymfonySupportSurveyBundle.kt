/*
 * Supplies the survey's localized texts: message looks up a key in one resource bundle and fills
 * its placeholders from params.
 */
package com.jetbrains.php.feedback

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE: String = "messages.SymfonySupportSurveyBundle"

/**
 * The survey's messages, read through the plug-in's class loader.
 */
object SymfonySupportSurveyBundle {
  private val instance = DynamicBundle(SymfonySupportSurveyBundle::class.java, BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = instance.getMessage(key, *params)
}
