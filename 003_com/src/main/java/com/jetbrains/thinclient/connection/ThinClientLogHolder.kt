package com.jetbrains.thinclient.connection

import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(ThinClientLogSource::class.java)

/** The category the connection part logs under. */
internal class ThinClientLogSource
