// Stand-in for the platform's AuthTokenResult: what asking the provisioning service for an access token gave.
package com.intellij.platform.ide.provisioner.endpoint

sealed interface AuthTokenResult {
  data class Success(val token: Token) : AuthTokenResult

  sealed interface Failure : AuthTokenResult {
    val message: String

    data class GenericError(override val message: String, val cause: Throwable?) : Failure
    data class LoginRequired(override val message: String) : Failure
    data class NetworkError(override val message: String) : Failure
    data class Timeout(override val message: String) : Failure
    data class ValidationError(override val message: String) : Failure
  }

  /** An access token and when it expires (epoch milliseconds). */
  data class Token(val value: String, val expiresAtMillis: Long)
}
