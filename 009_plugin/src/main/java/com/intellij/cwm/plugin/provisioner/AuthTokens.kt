@file:JvmName("AuthTokens")

package com.intellij.cwm.plugin.provisioner

import com.intellij.cwm.plugin.options.EnterpriseAuthTokenResult.CwmAuthToken
import com.intellij.platform.ide.provisioner.endpoint.AuthTokenResult

/** The provisioning service's token as the pair-programming settings keep it. */
fun AuthTokenResult.Token.toCwmAuthToken(): CwmAuthToken = CwmAuthToken(value, expiresAtMillis)
