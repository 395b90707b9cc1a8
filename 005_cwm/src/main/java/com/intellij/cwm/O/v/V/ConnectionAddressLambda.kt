/*
 * Accepts a lifetime and a socket address through a suspending invoke operator whose body does no
 * work.
 */
package com.intellij.cwm.O.v.V

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

internal class ConnectionAddressLambda  {
  suspend operator fun invoke(
    lifetime: Lifetime,
    address: InetSocketAddress,
  ) {
  }
}
