package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/** A named property of a descriptor. */
@Serializable
data class Member(val name: String, val value: String? = null)
