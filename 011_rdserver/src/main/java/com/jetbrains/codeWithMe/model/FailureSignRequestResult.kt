/*
 * The failed answer to a sign request, with an optional reason.
 */
package com.jetbrains.codeWithMe.model

class FailureSignRequestResult(val reason: String?) : SignRequestResult()
