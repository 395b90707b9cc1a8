package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/** The operating system and processor a build is for. */
@Serializable
data class Platform(val os: String, val arch: String)
