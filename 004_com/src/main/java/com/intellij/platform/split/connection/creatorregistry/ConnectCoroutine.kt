package com.intellij.platform.split.connection.creatorregistry

import com.intellij.platform.split.connection.io.channel.frames.ClosedFrame

// Suspends until the session's transport reports that it has closed.
public suspend fun runConnect(session: ClientState): ClosedFrame {

  return session.getTransport().awaitClose()
}
