package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/** Named settings of a session; written as a plain object of names and values. */
@Serializable(with = OptionsSerializer::class)
data class Options(val values: Map<String, String>)
