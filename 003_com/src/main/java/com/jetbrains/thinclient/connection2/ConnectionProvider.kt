/*
 * Declares a provider that says whether it handles a given URI and builds a client connection tied
 * to a coroutine scope.
 */
package com.jetbrains.thinclient.connection2

import java.net.URI

import com.intellij.platform.split.connection.client.model.ClientConnection

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@ApiStatus.Experimental
interface ConnectionProvider {
  fun supports(uri: URI): Boolean

  fun createConnection(coroutineScope: CoroutineScope): ClientConnection

  companion object {
    @JvmField
    val defaultHandler: SessionState = SessionState.DEFAULT
  }
}
