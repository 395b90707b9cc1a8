package com.jetbrains.codeWithMe.model

/** One value of a project data synchronizer, by the synchronizer's id, as JSON. */
data class ProjectExtraDataHolder(val id: String, val json: String)
