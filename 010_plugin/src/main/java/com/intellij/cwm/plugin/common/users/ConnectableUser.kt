package com.intellij.cwm.plugin.common.users

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property

/** A user of the session together with whether the user's client is connected. */
class ConnectableUser(val user: RdUserModel, val connected: Property<Boolean>)
