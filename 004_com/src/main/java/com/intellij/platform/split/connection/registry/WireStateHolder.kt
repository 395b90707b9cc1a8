package com.intellij.platform.split.connection.registry

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A wire's [state] and its [session]: the wire is registered while the session lives and dropped by ending it. */
class WireStateHolder(val state: WireState, val session: LifetimeDefinition)
