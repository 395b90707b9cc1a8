package com.intellij.cwm.plugin.options

/** What asking the enterprise server for a pair-programming access token gave. */
sealed interface EnterpriseAuthTokenResult {
  data class Success(val token: CwmAuthToken) : EnterpriseAuthTokenResult

  /**
   * Every failure has a message to show; only GenericError keeps a cause, which may be null.
   */
  sealed interface Failure : EnterpriseAuthTokenResult {
    val message: String

    data class GenericError(override val message: String, val cause: Throwable?) : Failure
    data class LoginRequired(override val message: String) : Failure
    data class NetworkError(override val message: String) : Failure
    data class Timeout(override val message: String) : Failure
    data class ValidationError(override val message: String) : Failure
  }

  /** An access token for the enterprise server and when it expires (epoch milliseconds). */
  data class CwmAuthToken(val value: String, val expiresAtMillis: Long)
}
