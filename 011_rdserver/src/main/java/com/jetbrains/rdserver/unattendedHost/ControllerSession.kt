package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager

/** The session of the client that controls the host, while one is connected. */
fun getControllerSessionOrNull(application: Application): ClientAppSession? =
  application.getService(ClientSessionsManager::class.java).getSessions(ClientKind.CONTROLLER).firstOrNull()

/**
 * Throws IllegalStateException when no controller is connected. If there are several, the first
 * listed is used.
 */
fun getControllerSession(application: Application): ClientAppSession =
  getControllerSessionOrNull(application) ?: error("No controlling client is connected")
