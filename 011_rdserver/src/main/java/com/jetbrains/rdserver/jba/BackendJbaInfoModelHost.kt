/*
 * Exposes account sign-in, license and agreement operations on the backend by forwarding them to
 * the JbaInfoModel carried by a client session's protocol. Each ClientAppSession has its own
 * instance, obtained as a session service. Two derived properties map the model's auth data into
 * user data and an ID token. Each suspend method converts its arguments to model parameter types,
 * starts the matching remote call, suspends until the result arrives, and converts that result
 * back with fromModel.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.protocol

class BackendJbaInfoModelHost(
  private val session: ClientAppSession,
) {

  companion object {
    /**
     * Resolved as a service of the given session, so each session gets its own host.
     */
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost = session.service()
  }

  /**
   * The model is read from the session's protocol on every call instead of being cached.
   */
  private fun getJbaInfoModel(): JbaInfoModel = session.protocol.jbaInfoModel

  /**
   * Both properties become null when jbaAuthData is null, and userData is also null when the data
   * holds no user.
   */
  val userData = getJbaInfoModel().jbaAuthData.map {
    it?.jbaUser?.fromModel()
  }
  val idToken = getJbaInfoModel().jbaAuthData.map {
    it?.idToken
  }

  suspend fun getServiceConfiguration(): JbaServiceConfiguration {
    return getJbaInfoModel().getServiceConfiguration.startSuspending(Unit).fromModel()
  }

  suspend fun performLogin(
    loginMode: LoginMode,
    authProviderId: String?,
  ): LoginResult {
    return getJbaInfoModel().performLogin.startSuspending(LoginParams(loginMode.toModel(), authProviderId)).fromModel()
  }

  suspend fun getAvailableLicenses(productCode: String): LicenseListResult {
    return getJbaInfoModel().getAvailableLicenses.startSuspending(GetLicensesParams(productCode)).fromModel()
  }

  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): LicenseListResult {
    return getJbaInfoModel().issueTrialLicense.startSuspending(IssueTrialLicenseParams(consentOptions, productCode)).fromModel()
  }

  /**
   * The dry run reuses GetLicensesParams, so it sends only the product code and no consent
   * options.
   */
  suspend fun dryRunIssueTrialLicense(productCode: String): LicenseListResult {
    return getJbaInfoModel().issueTrialLicenseDryRun.startSuspending(GetLicensesParams(productCode)).fromModel()
  }

  suspend fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version): AgreementAcceptanceResult {
    // The accepted version is sent as its toString text.
    return getJbaInfoModel().recordAgreementAcceptance.startSuspending(RecordAgreementAcceptanceParams(productCode, documentName, acceptedVersion.toString())).fromModel()
  }
}
