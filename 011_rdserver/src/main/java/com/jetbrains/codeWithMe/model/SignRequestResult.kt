package com.jetbrains.codeWithMe.model

/** What the client's ssh agent answered to a sign request. */
sealed class SignRequestResult
