package com.jetbrains.rdserver

/** The host user's settings for pair-programming sessions. */
object BackendUserSettings {
  /** The name the host user is shown under: the name of the operating system user running the IDE. */
  fun getHostUserName(): String = System.getProperty("user.name")
}
