package com.jetbrains.thinclient.unattendedHost.settings

import java.util.concurrent.ConcurrentHashMap

/** The domains whose links the client opens without asking the user first. */
class TrustedDomainsSettings {
  private val domains = ConcurrentHashMap.newKeySet<String>()

  /**
   * Exact, case-sensitive match: a subdomain of a trusted domain is not trusted.
   */
  fun isTrusted(domain: String): Boolean = domain in domains

  fun makeTrusted(domain: String) {
    domains.add(domain)
  }
}
