package com.jetbrains.rdserver.ide

/** What the host IDE tells of itself to the backend's services. */
object BackendHostIdeInfoApi {
  /** Flags of the host IDE that keep its windows from being focused on a client's behalf: this host sets none. */
  fun getFlags(): String? = null
}
