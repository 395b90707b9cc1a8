package com.jetbrains.codeWithMe.model

/** A key of the client's ssh agent: its public key blob and its comment, as the agent gives them. */
data class SshIdentity(val publicKey: ByteArray, val comment: ByteArray)
