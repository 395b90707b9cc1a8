package com.jetbrains.codeWithMe.model

/** A request for the keys of the client's ssh agent, with the process on the backend that asks. */
data class RequestIdentitiesArg(val processInfo: String?)
