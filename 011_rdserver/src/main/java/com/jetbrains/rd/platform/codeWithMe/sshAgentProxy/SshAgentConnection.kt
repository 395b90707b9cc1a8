package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshIdentity

/** The way to the ssh agent on a client's machine (over the client's protocol): it lists the client's keys and signs with them. */
interface SshAgentConnection {
  /**
   * The argument names the backend process that asks for the keys.
   */
  fun requestIdentities(arg: RequestIdentitiesArg): List<SshIdentity>

  /**
   * A refusal comes back as FailureSignRequestResult, not as an exception.
   */
  fun sign(arg: SignRequestArg): SignRequestResult
}
