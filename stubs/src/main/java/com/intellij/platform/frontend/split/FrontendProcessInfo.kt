// Stand-in for the platform's FrontendProcessInfo: which role this frontend process plays in a remote session.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  enum class Role { LOCAL, CONTROLLER, GUEST }

  /** Set by the frontend launcher from the link it was started with; a plain IDE is LOCAL. */
  @Volatile
  var role: Role = Role.LOCAL

  val isGuest: Boolean get() = role == Role.GUEST

  fun isController(): Boolean = role == Role.CONTROLLER
}
