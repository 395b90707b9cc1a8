/*
 * Supplies the do-not-ask checkbox for a URL confirmation dialog; ticking it marks the given
 * domain as trusted in the settings.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.ui.DoNotAskOption
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.unattendedHost.settings.TrustedDomainsSettings

class UnattendedHostUrlConfirmationDoNotAskOption internal constructor(
  private val domain: String?,
  private val trustedDomainsSettings: TrustedDomainsSettings,
) : DoNotAskOption.Adapter() {
  /**
   * Precondition: domain is non-null, here and in rememberChoice; a null one throws.
   */
  override fun getDoNotShowMessage(): String = PlatformFrontendSplitBundle.message("", domain!!)

  override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
    if (isSelected) {
      trustedDomainsSettings.makeTrusted(domain!!)
    }
  }
}
