/*
 * Runs TURN requests against one server over a shared socket and keeps the client-side view of
 * their results. Each request is registered in pending under its hex transaction id before it is
 * sent. onPacket, which sees only the server's packets, completes the matching future, and request
 * then returns the success handler's result or throws TurnError. The activate and update methods
 * hold the current allocation, per-peer permission expiry times and the socket's channel table.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.data.TurnAllocation
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.intellij.platform.split.connection.network.turn.message.request.TurnDefaultErrorResponseHandler
import com.intellij.platform.split.connection.network.turn.message.request.TurnResponse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import org.ice4j.StunException
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID
import java.net.InetSocketAddress
import java.util.HexFormat
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * A TURN client (RFC 5766) over [socket]: allocates a relay address on [server], keeps it and its channel bindings
 * refreshed, and gives peers permission to send through it. Answers are matched to requests by transaction id.
 */
class TurnClient(
  private val lifetime: Lifetime,
  val socket: TurnDatagramSocketWrapper,
  private val server: InetSocketAddress,
  private val requestTimeout: Duration = 5.seconds,
) {
  val isKeepAliveThreadRunning: AtomicBoolean = AtomicBoolean(false)

  private val stunStack = StunStack()
  /**
   * Keys are the hex text of the transaction id because ByteArray keys compare by identity.
   * request removes its entry on every exit, so the map holds only requests still waiting.
   */
  private val pending = ConcurrentHashMap<String, CompletableFuture<Message>>()
  private val permissions = ConcurrentHashMap<TransportAddress, Long>()

  /**
   * Replaced by activateAllocationFromSuccessResponse and cleared when updateAllocationLifetime
   * gets zero or less; it is read without locking.
   */
  @Volatile
  private var allocation: TurnAllocation? = null

  init {
    // Only packets whose source is the server reach onPacket, and only while the client's lifetime
    // lasts.
    socket.socket.adviseOnSpecificAddressPackets(lifetime, server, ::onPacket)
    lifetime.onTermination { stunStack.shutDown() }
  }

  private fun onPacket(bytes: ByteArray) {
    val message = try {
      Message.decode(bytes, 0, bytes.size)
    }
    catch (e: StunException) {
      logger.debug("not a STUN message from $server", e)
      return
    }
    // An answer whose id is not pending, such as one arriving after its request timed out, finds
    // nothing to complete and is dropped.
    pending.remove(HexFormat.of().formatHex(message.transactionID))?.complete(message)
  }

  fun getActiveAllocationOrNull(): TurnAllocation? = allocation

  /** Asks the server for a relay address (UDP) and returns the allocation it made. */
  suspend fun allocate(): TurnAllocation {
    request("allocate", { MessageFactory.createAllocateRequest(UDP, false) }, TurnAllocateSuccessHandler(this))
    // allocation is read after the success handler returned; if it is still null, the call fails
    // with TurnError even though the server answered with success.
    return allocation ?: throw TurnError("allocation was not activated")
  }

  suspend fun refreshAllocation() {
    request("refresh", { MessageFactory.createRefreshRequest(DEFAULT_LIFETIME) }, TurnRefreshAllocationSuccessHandler(this))
  }

  suspend fun createPermission(peer: TransportAddress) {
    request("permission", { withId { MessageFactory.createCreatePermissionRequest(peer, it) } },
            TurnCreatePermissionSuccessHandler(this, peer))
  }

  suspend fun channelBind(channelNumber: Char, peer: TransportAddress) {
    // The channel entry is added before the request, so it exists even when the binding is refused
    // or times out.
    getOrPutChannelInfo(channelNumber, peer)
    request("channel bind", { withId { MessageFactory.createChannelBindRequest(channelNumber, peer, it) } },
            TurnChannelBindSuccessHandler(this, channelNumber, peer))
  }

  /** Starts refreshing the allocation and channel bindings every [refreshDelay] while [keepAliveLifetime] lasts. */
  fun startKeepAlive(keepAliveLifetime: Lifetime, refreshDelay: Duration): Job =
    keepAliveLifetime.launch { TurnKeepAliveLoop(this@TurnClient, keepAliveLifetime, refreshDelay)(this) }

  fun activateAllocationFromSuccessResponse(message: Message) {
    // The new allocation's lifetime is nested in the client's. With a server lifetime of 600 s it
    // expires 600 000 ms from now and reports isRefreshRequired after 540 s.
    val active = TurnAllocation(TurnAttributeCollector.getRelayedAddress(message), TurnAttributeCollector.getMappedAddress(message),
                                lifetime.createNested())
    active.expireIn(TurnAttributeCollector.getLifetime(message))
    // The previous allocation's lifetime ends before the new one replaces it.
    allocation?.lifetime?.terminate()
    allocation = active
    logger.info("TURN $active on $server")
  }

  /** A lifetime of 0 seconds deletes the allocation. */
  fun updateAllocationLifetime(seconds: Int) {
    val active = allocation ?: return
    // Zero or less clears the field before terminating the old lifetime.
    if (seconds <= 0) {
      allocation = null
      active.lifetime.terminate()
    }
    else {
      active.expireIn(seconds)
    }
  }

  fun updatePeerPermissions(peer: TransportAddress) {
    // Each call restarts the five-minute window from now rather than extending the old one.
    permissions[peer] = System.currentTimeMillis() + PERMISSION_LIFETIME_MS
  }

  fun hasPermission(peer: TransportAddress): Boolean = (permissions[peer] ?: 0) > System.currentTimeMillis()

  /**
   * computeIfAbsent keeps the first entry for a channel number, so a later call with another peer
   * returns the entry for the earlier peer.
   */
  fun getOrPutChannelInfo(channelNumber: Char, peer: TransportAddress): ChannelInfo =
    socket.peersByChannel.computeIfAbsent(channelNumber) { ChannelInfo(channelNumber, InetSocketAddress(peer.address, peer.port)) }

  /** A request whose peer address is encoded with its own transaction id. */
  private fun withId(build: (ByteArray) -> Message): Message {
    // The id is fixed before building because the peer address attribute is XOR-encoded with it.
    // Setting it on the message keeps the two equal, and TurnRequestCreator only fills in ids that
    // are missing.
    val id = TransactionID.createNewTransactionID().bytes
    return build(id).also { it.transactionID = id }
  }

  private suspend fun request(name: String, build: () -> Message, onSuccess: suspend (Message) -> Message): TurnResponse {
    val request = TurnRequestCreator.create(name, build)
    val answer = CompletableFuture<Message>()
    val key = HexFormat.of().formatHex(request.transactionID)
    // The future is registered before sending, so an answer that comes back quickly still finds
    // it.
    pending[key] = answer
    val response = try {
      socket.socket.send(request.encode(stunStack), server)
      coroutineScope { withTimeout(requestTimeout) { TurnResponseAwaiter(answer)(this) } }
    }
    catch (e: TimeoutCancellationException) {
      // Only the timeout becomes a TurnError; a send failure propagates as thrown, and the finally
      // removes the entry either way.
      throw TurnError("$name: no answer from $server in $requestTimeout", e)
    }
    finally {
      pending.remove(key)
    }
    if (!Message.isSuccessResponseType(response.messageType)) {
      val error = TurnDefaultErrorResponseHandler()(response).getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute
      throw TurnError("$name refused by $server: ${error?.errorCode?.toInt()} ${error?.reasonPhrase}")
    }
    return TurnResponse(onSuccess(response), isSucceeded = true)
  }

  companion object {
    val logger: Logger = Logger.getInstance(TurnClient::class.java)

    private const val UDP: Byte = 17
    const val DEFAULT_LIFETIME = 600
    const val PERMISSION_LIFETIME_MS = 300_000L
  }
}
