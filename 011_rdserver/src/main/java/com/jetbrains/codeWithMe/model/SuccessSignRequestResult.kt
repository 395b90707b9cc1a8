/*
 * The successful answer to a sign request, carrying the signature bytes.
 */
package com.jetbrains.codeWithMe.model

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()
