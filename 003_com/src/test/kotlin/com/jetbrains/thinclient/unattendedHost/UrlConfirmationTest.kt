/*
 * Checks that the do-not-ask option trusts the domain only when the box is ticked, and that
 * trusting example.org leaves example.com untrusted.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.thinclient.unattendedHost.settings.TrustedDomainsSettings
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UrlConfirmationTest {
  @Test
  fun doNotAskAgainTrustsTheDomainOnlyWhenTicked() {
    val settings = TrustedDomainsSettings()
    UnattendedHostUrlConfirmationDoNotAskOption("example.org", settings).rememberChoice(false, 0)
    assertFalse(settings.isTrusted("example.org"))
    UnattendedHostUrlConfirmationDoNotAskOption("example.org", settings).rememberChoice(true, 0)
    assertTrue(settings.isTrusted("example.org"))
    assertFalse(settings.isTrusted("example.com"))
  }
}
