/*
 * Holds one product build's metadata as an immutable kotlinx.serialization record: name and
 * version, optional endpoints, a package list, tags, and an optional checksum and signature.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input; the rest must be present, even the nullable
 * title and description. The ERROR-level deprecated fields still serialize.
 */
@Serializable
data class ProductBuildInfo(
  val name: String,
  val version: String,
  val clientUrl: Endpoint? = null,
  val jreUrl: Endpoint? = null,
  val downloadUrl: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val fallbackUrl: String,
  val title: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val description: String?,
  val platform: Platform? = null,
  val packages: List<Endpoint>,
  val extra: Endpoint? = null,
  val options: Options? = null,
  val tags: Set<Tag>,
  val checksum: String? = null,
  val signature: String? = null,
  val mirror: Endpoint? = null,
) {
  /**
   * The serialization plugin adds serializer() to this companion.
   */
  companion object {
  }
}
