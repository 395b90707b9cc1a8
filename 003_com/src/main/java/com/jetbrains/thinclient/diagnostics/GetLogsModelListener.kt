package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

private val logger: Logger = logger<GetLogsModelListener>()

/** Listens to the host's request for the client's logs; the category its log lines go under. */
internal class GetLogsModelListener
