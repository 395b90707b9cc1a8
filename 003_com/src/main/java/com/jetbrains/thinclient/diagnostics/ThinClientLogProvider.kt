package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.diagnostic.Logger

private val LOG: Logger = Logger.getInstance(ThinClientLogProvider::class.java)

/** The client's log provider: the category its log lines go under. */
internal class ThinClientLogProvider
