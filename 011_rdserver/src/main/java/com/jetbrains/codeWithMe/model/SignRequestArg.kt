package com.jetbrains.codeWithMe.model

/** A request to the client's ssh agent to sign [data] with the key of [publicKey] ([flags] as the ssh-agent protocol has them). */
class SignRequestArg(val publicKey: ByteArray, val data: ByteArray, val flags: UInt, val processInfo: String?)
