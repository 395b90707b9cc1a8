package com.jetbrains.thinclient.connection

import java.net.URI

/** What the client connects with: the link to the host. */
data class ClientState(val uri: URI)
