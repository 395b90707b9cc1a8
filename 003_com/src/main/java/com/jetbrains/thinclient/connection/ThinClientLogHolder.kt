package com.jetbrains.thinclient.connection

import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(ThinClientLogSource::class.java)
