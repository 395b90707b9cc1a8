// Stand-in for the platform's frontend session accessors: one session per open project, made when first asked for.
@file:JvmName("FrontendSessions")
package com.jetbrains.rdclient.client

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ProtocolModel
import java.util.WeakHashMap

private val sessions = WeakHashMap<Project, FrontendProjectSession>()

fun Project.getFrontendProjectSession(): FrontendProjectSession =
  synchronized(sessions) { sessions.getOrPut(this) { FrontendProjectSession(this) } }

fun Project.getProtocolModel(): ProtocolModel = getFrontendProjectSession().protocolModel
