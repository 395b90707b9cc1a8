package com.jetbrains.codeWithMe.model

/** A client's request to open what a node of the project view stands for. */
data class RdProjectViewNavigation(val nodeId: Int, val requestFocus: Boolean)
