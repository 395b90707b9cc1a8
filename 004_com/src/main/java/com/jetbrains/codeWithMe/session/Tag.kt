package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/** A feature or label name; written as its plain text. */
@Serializable
@JvmInline
value class Tag(val name: String)
