/*
 * Holds one connection's data as a kotlinx.serialization record, with both URIs converted through
 * UriSerializer.
 */
package com.jetbrains.codeWithMe.session

import java.net.URI

import kotlinx.serialization.Serializable

/**
 * When decoding, only name, the two URIs, tags and members are required; omitted nullable fields
 * fall back to null.
 */
@Serializable
data class ConnectionInfo(
  val name : String,
  val displayName : String? = null,
  @Serializable(with = UriSerializer::class)
  val remoteUri : URI,
  @Serializable(with = UriSerializer::class)
  val localUri : URI,
  val proxy: ProxyOptions? = null,
  val tags : Set<Tag>,
  val note : String? = null,
  val members : List<Member>,
  val port: Int? = null,
  val settings: Endpoint? = null,
)
