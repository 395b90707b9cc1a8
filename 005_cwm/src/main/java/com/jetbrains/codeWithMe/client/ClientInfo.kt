package com.jetbrains.codeWithMe.client

/** What a pair-programming client tells the host about itself: its product and version, and the signed-in user. */
class ClientInfo(val productCode: String, val version: String, private val userSubject: String?) {
  /**
   * Null when the client sent no user.
   */
  fun userSubject(): String? = userSubject
}
