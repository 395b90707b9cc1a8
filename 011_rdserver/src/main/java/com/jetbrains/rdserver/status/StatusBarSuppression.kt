package com.jetbrains.rdserver.status

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager

/** The backend's status bar widgets are mirrored to the clients only while a client is connected. */
internal fun isStatusBarSuppressed(): Boolean = ClientSessionsManager.getAppSessions(ClientKind.REMOTE).isEmpty()
