/*
 * Describes a client product and the options it is launched with, as a value that
 * kotlinx.serialization can encode and decode.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * The two URL fields stay in the serialized form, but Kotlin code that reads them fails to
 * compile; the last three fields default to null, so decoding accepts input without them.
 */
@Serializable
data class ClientDescriptor(
  val productName: String,
  val productVersion: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client",
              level = DeprecationLevel.ERROR)
  val compatibleClientUrl: String,
  val clientBuild: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre",
              level = DeprecationLevel.ERROR)
  val compatibleJreUrl: String?,
  val features: Set<Tag>,
  val properties: List<Member>? = null,
  val launcherArgs: String? = null,
  val jvmOptions: String? = null
)
