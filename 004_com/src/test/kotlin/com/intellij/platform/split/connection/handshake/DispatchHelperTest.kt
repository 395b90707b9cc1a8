/*
 * Checks that DispatchHelper wraps an IRdWireableDispatchHelper for a ProtocolHost. It forwards
 * each message to the wrapped helper and swaps EdtScheduler for the host's own EDT scheduler when
 * the host has one. Other schedulers and null pass through unchanged. Every action runs with the
 * host's ClientId as current. Both schedulers and the recording delegate run actions at once, so
 * the whole path is synchronous and the lists can be checked right after the calls.
 */
package com.intellij.platform.split.connection.handshake

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.IRdWireableDispatchHelper
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class DispatchHelperTest {
  /**
   * Runs each action at once on the caller's thread; being a distinct object from Background lets
   * assertEquals tell which scheduler was chosen.
   */
  private object HostEdt : IScheduler {
    override val isActive = true
    override fun queue(action: () -> Unit) = action()
  }

  private object Background : IScheduler {
    override val isActive = true
    override fun queue(action: () -> Unit) = action()
  }

  /** Records the scheduler each message is dispatched to and runs the message at once. */
  private class Recording : IRdWireableDispatchHelper {
    val schedulers = mutableListOf<IScheduler?>()
    override val rdId = RdId(1)
    override val lifetime = Lifetime.Eternal
    override fun dispatch(scheduler: IScheduler?, action: () -> Unit) {
      schedulers.add(scheduler)
      action()
    }
  }

  @Test
  fun edtWorkGoesToTheHostsSchedulerOnBehalfOfTheClient() {
    val delegate = Recording()
    val host = ProtocolHost(ClientId("guest"), edtScheduler = HostEdt)
    val helper = DispatchHelper(delegate, host)
    val seen = mutableListOf<ClientId>()
    // ClientId.current is read inside each action.
    helper.dispatch(EdtScheduler) { seen.add(ClientId.current) }
    helper.dispatch(Background) { seen.add(ClientId.current) }
    helper.dispatch(null) { seen.add(ClientId.current) }
    assertEquals(listOf(HostEdt, Background, null), delegate.schedulers)
    // Three "guest" entries show the client id was set around every dispatch, the one with a null
    // scheduler included.
    assertEquals(List(3) { ClientId("guest") }, seen)
    // rdId is handed through from the wrapped helper.
    assertSame(delegate.rdId, helper.rdId)

    // without a scheduler of its own the host leaves EDT work on the EDT scheduler
    val plain = Recording()
    DispatchHelper(plain, ProtocolHost(ClientId("other"))).dispatch(EdtScheduler) {}
    assertEquals(listOf(EdtScheduler), plain.schedulers)
  }
}
