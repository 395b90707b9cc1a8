/*
 * Connects the thin client to a host and builds the client session on top of the resulting wire.
 * connect runs the steps in a fixed order under one telemetry span: it resolves the connection
 * parameters, sets up the transport, opens the wire and waits for its first state other than f,
 * then builds the session. Building the session creates the rd Protocol, authenticates, stores the
 * connection data on the application and registers the app and default-project sessions. The
 * connector lifetime owns the wire, the sessions and the listeners. connectionState records
 * restart requests and the end of the nested lifetime made by createLifetime, and all log and span
 * text comes from an encoded string table decoded on demand.
 */
package com.jetbrains.thinclient.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.frontend.FrontendApplicationInfo
import com.intellij.frontend.FrontendType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.onTerminationOrNow
import com.intellij.ui.mac.foundation.MacUtil
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.client.createDefaultProjectSession
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.protocol.FrontendProtocolInitializer
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.rdclient.protocol.RdStartUpSerializerRegistrar
import com.jetbrains.thinclient.ThinClientId
import com.jetbrains.thinclient.comms.ConnectionProgressWindow
import com.jetbrains.thinclient.comms.SecureWirePinHandler
import com.jetbrains.thinclient.connection.errors.ConnectionException
import com.jetbrains.thinclient.connection.errors.ConnectionStateException
import com.jetbrains.thinclient.connection.security.TransportAuth
import com.jetbrains.thinclient.diagnostics.ProtocolPingTracker
import com.jetbrains.thinclient.unattendedHost.ThinClientPasswordAuthHandler
import io.opentelemetry.api.trace.StatusCode
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * Establishes the connection to the host and creates the client session
 * @param lifetime connection lifetime
 * @param progressWindow window showing the connection progress
 * @param pinHandler handles the pin received over the wire
 */
class ThinClientConnector private constructor(private val lifetime: Lifetime,
                                              private val progressWindow: ConnectionProgressWindow,
                                              private val pinHandler: SecureWirePinHandler) {
  companion object {
    /**
     * Holds the 49 encoded entries filled by the init block below; decryptString reads them by
     * slot.
     */
    private val encryptedStrings: Array<String?>

    // Builds the encoded string table
    init {
      // Every decoded chunk takes the next of the 49 slots in order, with count as the write
      // position.
      val strings = arrayOfNulls<String>(49)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      // The first chunk's length is fixed here; after that, the character just past each chunk
      // gives the length of the next one.
      var chunkLength = 5
      var offset = -1
      var key = 109
      var lastPart = false
      while (true) {
        offset++
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        var position = 0
        do {
          // The mask cycles with period 7 by position within the chunk. For example, position 9
          // gives 9 % 7 = 2 and mask 13, so with key 109 that character is xored with 109 xor 13 =
          // 96.
          val mask = when (position % 7) {
            0 -> 85
            1 -> 76
            2 -> 13
            3 -> 88
            4 -> 102
            5 -> 47
            else -> 79
          }
          chars[position] = (chars[position].code xor (key xor mask)).toChar()
          position++
        } while (position < chars.size)
        // Interning lets equal entries share one String instance.
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // offset now points at the length character; the offset++ at the loop top skips it, so the
        // next chunk starts right after it.
        if (offset < packedLength) {
          chunkLength = packed[offset].code
          continue
        }
        // Stops after the second packed segment is used up; the first time through, this falls
        // through to switch segments.
        if (lastPart) break
        // Resets for the second segment with its own starting chunk length and key, and marks it
        // as the last segment.
        packed = ""
        packedLength = packed.length
        chunkLength = 2
        offset = -1
        key = 30
        lastPart = true
      }
      encryptedStrings = strings
    }

    /**
     * Lazily filled cache parallel to encryptedStrings; a slot is decoded at most once and then
     * reused.
     */
    private val decryptedStrings = arrayOfNulls<String>(49)

    private val log = thisLogger()

    /**
     * Has 256 entries, so the low byte of any entry's first character always indexes within range.
     * The value found there is subtracted from both running keys.
     */
    private val KEY_TABLE = intArrayOf(
      81, 60, 57, 142, 237, 61, 111, 105, 26, 144,
      207, 124, 226, 196, 93, 130, 45, 115, 109, 250,
      53, 209, 125, 179, 181, 56, 205, 118, 173, 68,
      239, 146, 114, 2, 241, 217, 176, 104, 59, 42,
      244, 27, 236, 178, 245, 194, 190, 214, 255, 232,
      116, 152, 164, 62, 67, 158, 149, 201, 242, 64,
      71, 155, 127, 249, 17, 132, 167, 55, 221, 223,
      202, 203, 19, 9, 72, 131, 22, 117, 162, 29,
      13, 123, 216, 219, 133, 231, 247, 238, 199, 100,
      47, 159, 36, 44, 233, 54, 34, 97, 89, 49,
      188, 186, 218, 183, 76, 82, 165, 21, 25, 75,
      169, 240, 80, 37, 229, 134, 172, 206, 103, 195,
      0, 198, 170, 166, 85, 211, 51, 87, 253, 204,
      128, 95, 248, 168, 153, 210, 222, 137, 160, 145,
      12, 197, 139, 38, 41, 1, 192, 65, 28, 138,
      228, 230, 182, 184, 189, 83, 150, 99, 4, 40,
      246, 119, 235, 136, 252, 63, 106, 174, 227, 88,
      151, 154, 212, 98, 69, 208, 224, 156, 74, 187,
      215, 171, 46, 141, 157, 48, 91, 175, 191, 112,
      86, 31, 70, 220, 20, 254, 10, 24, 177, 110,
      143, 121, 35, 135, 5, 140, 92, 7, 23, 102,
      79, 32, 161, 84, 126, 8, 66, 78, 108, 113,
      3, 14, 148, 122, 107, 73, 77, 213, 50, 225,
      43, 94, 58, 185, 52, 101, 180, 234, 11, 33,
      200, 163, 16, 129, 147, 96, 18, 193, 39, 120,
      90, 30, 15, 6, 251, 243
    )

    // Decodes an entry of the string table and caches the result
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept. Callers must pick index and key so the slot falls in 0..48,
      // or the array access throws.
      val slot = (index xor key xor 0xffffb80f.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even-position key starts from the low byte of seed xor key minus the table shift,
        // wrapped into 0..255. For example, a low byte of 10 with shift 81 gives 10 - 81 = -71,
        // which becomes 185.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key uses the second byte of seed xor key, with the same shift and the
        // same wrap.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each character is decoded, its key is
        // rotated right by 3 within 8 bits and xored with the decoded character. For example, key
        // 1 rotates to 32. Each character therefore depends on every earlier one of its parity, so
        // decoding must run from the front.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  /**
   * clientId is taken once per connector and is used for transport registration, the wire, session
   * reporting and listener registration.
   */
  private val clientId = ThinClientId.getInstance()
  /**
   * clientKey is a decoded prefix plus the client id value. It appears in log lines and error text
   * and is passed to the wire.
   */
  private val clientKey = "${decryptString(-1380036030 - 26036, 1380036030 + (-24334).toChar().code, 93872185300097L.toInt())}${clientId.value}"
  /**
   * clientLabel wraps clientKey in another decoded prefix and starts the state log lines in
   * openWire.
   */
  private val clientLabel = "${decryptString(-1380036030 - 26035, 1380036030 + (-29133).toChar().code, 93872185300097L.toInt())}$clientKey"
  /**
   * Starts as NOT_TERMINATED. restart sets it to RESTARTING, and the termination handler in
   * createLifetime sets it to TERMINATED.
   */
  private val connectionState = MutableStateFlow(TerminationState.NOT_TERMINATED)

  /**
   * Only logs and flips connectionState; it does not touch the wire or the sessions itself.
   */
  fun restart() {
    log.info(decryptString(-1275573240 - 8595, 1275573240 - 7675, 8359281922680L.toInt()))
    connectionState.value = TerminationState.RESTARTING
  }

  /**
   * Connects to host
   * @param initialConnectionSettings settings the connection starts from
   * @return client session for communication with host
   */
  private suspend fun connect(
    initialConnectionSettings: ClientState,
  ): ClientSession2 {
    // Every decryptString call in this method shares this key; the index and seed pairs pick the
    // entry.
    val key = 85607057541321L.toInt()
    val spanBuilder = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decryptString(230552130 + (-381).toChar().code, 230552130 + (-19942).toChar().code, key))
    val span = spanBuilder.startSpan()

    try {
      // makeCurrent is closed by use before the finally block ends the span, so the span is no
      // longer current when it ends.
      return span.makeCurrent().use {
        // The same connector lifetime is passed to initTransport as both its connection lifetime
        // and its transport lifetime.
        val connectionLifetime = lifetime
        val connectionInfo = ConnectionInfoResolver.resolve(connectionLifetime, initialConnectionSettings, progressWindow)
        span.addEvent(decryptString(230552130 + (-386).toChar().code, 230552130 + (-14582).toChar().code, key))

        val transportInfo = initTransport(lifetime, connectionLifetime, clientKey, connectionInfo)
        span.addEvent(decryptString(230552130 + (-385).toChar().code, 230552130 + (-17707).toChar().code, key))

        // The initial settings uri is handed on as the fallback url in case the resolved
        // parameters carry none.
        val wire = openWire(initialConnectionSettings.uri, connectionInfo, transportInfo)
        span.addEvent(decryptString(230552130 + (-372).toChar().code, 230552130 + (-2448).toChar().code, key))

        // The wire is registered for statistics under the connector lifetime before the session is
        // built on it.
        WireStatsRegistryService.getInstance().registerWire(lifetime, wire)
        createSession(wire, connectionInfo)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown before the Throwable branch, so a cancelled connect does not mark
      // the span as an error.
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      // Runs on success, failure and cancellation alike, so the span always ends.
      span.end()
    }
  }

  /**
   * Establishes transport connection for communication with host
   * @param connectionLifetime connection lifetime
   * @param transportLifetime lifetime of the transport
   * @param id key of the client used in error messages
   * @param connectionInfo connection parameters
   * @return transport information for rd protocol
   */
  private suspend fun initTransport(connectionLifetime: Lifetime,
                                    transportLifetime: Lifetime,
                                    id: String,
                                    connectionInfo: com.intellij.platform.split.connection.v.C): com.intellij.platform.split.connection.O.t.v.Y {
    val key = 49687929140596L.toInt()
    // transportInfo is built from transportLifetime, given a value taken from connectionInfo, and
    // then finished with connectionLifetime.
    val transportInfo = com.intellij.platform.split.connection.O.t.v.n(transportLifetime).apply {
      O(connectionInfo.O())
    }.O(connectionLifetime)

    log.info("${decryptString(547479390 + 11795, 547479390 + (-28238).toChar().code, key)}${transportInfo.name}")
    // The registry result picks the outcome. A u result returns transportInfo after logging, while
    // a z result and a null result each throw ConnectionException. Only the z message includes the
    // client key passed as id.
    return when (val result = com.intellij.platform.split.connection.O.O.x.O(clientId, ClientServices.getInstance().registry, transportInfo)) {
      is com.intellij.platform.split.connection.O.O.u -> transportInfo.apply {
        log.info("${name}${decryptString(547479390 + 11794, 547479390 + 11707, key)}")
      }
      is com.intellij.platform.split.connection.O.O.z -> {
        // The same call on transportInfo comes before both throwing branches, so neither failure
        // leaves without it.
        transportInfo.O().V()
        throw ConnectionException("${decryptString(547479390 + 11801, 547479390 + (-30213).toChar().code, key)}$id${decryptString(547479390 + 11800, 547479390 + 10952, key)}")
      }
      null -> {
        transportInfo.O().V()
        throw ConnectionException("${transportInfo.name}${decryptString(547479390 + 11799, 547479390 + 18881, key)}")
      }
    }
  }

  /**
   * Connects to another side with new wire connection
   * @param initialUrl url used when the connection parameters carry none
   * @param connectionInfo connection parameters
   * @param transportInfo transport information for rd protocol
   * @return established wire connection
   */
  private suspend fun openWire(
    initialUrl: URI,
    connectionInfo: com.intellij.platform.split.connection.v.C,
    transportInfo: com.intellij.platform.split.connection.O.t.v.Y
  ): com.intellij.platform.split.connection.O.e {
    val key = 982090936538L.toInt()
    log.info("${decryptString(1456580910 + 8087, 1456580910 + 215, key)}$clientKey")
    // This one value supplies the connect url, the trace options and the flag later given to
    // reportConnectionResult.
    val encodedPassword = connectionInfo.O()
    // The url from the connection parameters wins; initialUrl is used only when that chain yields
    // null. The result goes to the password handler.
    val connectUrl = encodedPassword.O()?.v() ?: initialUrl.toString()
    // Pin requests from the wire are routed to handlePin, and password prompts go to a handler
    // bound to connectUrl.
    val wire = com.intellij.platform.split.connection.O.O.X(
      lifetime,
      RdDispatcher(lifetime),
      clientKey,
      clientId,
      transportInfo,
      false,
      pinHandler = ::handlePin,
      passwordAuthHandler = ThinClientPasswordAuthHandler(connectUrl),
      traceOptions = encodedPassword.O(),
    )
    // Every later state change is logged together with the value it replaced.
    wire.O().adviseWithPrev(lifetime, ::logState)

    log.info(decryptString(1456580910 + 8089, -1456580910 - 6029, key))
    // Suspends until the wire state is something other than f. Because of this filter, the f
    // branch below can only be reached through its error call.
    val state = wire.O().asFlow().filter { it != com.intellij.platform.split.connection.O.f }.first()
    log.info("$clientLabel${decryptString(1456580910 + 8088, 1456580910 + 17117, key)}$state")

    bindWireStats(wire)
    // Reporting happens before the branch, so it covers both successful and failed first states.
    reportConnectionResult(state, encodedPassword.v(), clientId)
    return when (state) {
      is com.intellij.platform.split.connection.O.o -> {
        log.info("$clientLabel${decryptString(1456580910 + 8083, 1456580910 - 7258, key)}")
        // On success, a listener wraps the wire together with a nested lifetime from
        // createLifetime. Ending that lifetime sets connectionState to TERMINATED.
        val listener = com.intellij.platform.split.connection.O.O.O.s(
          com.intellij.platform.split.connection.O.O.v(wire, createLifetime())
        )
        // From here on, each state change moves the listener between the two registry calls in
        // onStateChanged.
        wire.O().advise(lifetime) { onStateChanged(listener, it) }
        // The listener is registered under clientId with the same registry that initTransport
        // consulted.
        ClientServices.getInstance().registry.O(clientId, listener)
        wire
      }
      is com.intellij.platform.split.connection.O.n -> throw ConnectionException(decryptString(1456580910 + 8082, -1456580910 - -2949, key))
      is com.intellij.platform.split.connection.O.Y -> throw ConnectionStateException(state.O())
      is com.intellij.platform.split.connection.O.q -> throw state.O()
      com.intellij.platform.split.connection.O.f -> error(decryptString(1456580910 + 8085, 1456580910 - 3144, key))
    }
  }

  private fun bindWireStats(wire: com.intellij.platform.split.connection.O.O.X) {
    // Does nothing except on macOS. There, view gives each wire state its own lifetime, which ends
    // when the state changes, and onLifetimeState acts on it.
    if (!SystemInfoRt.isMac) return
    wire.O().view(lifetime) { stateLifetime, state ->
      stateLifetime.onLifetimeState(state)
    }
  }

  private fun createSession(wire: com.intellij.platform.split.connection.O.e,
                            connectionInfo: com.intellij.platform.split.connection.v.C): ClientSession2 {
    val key = 75133639137998L.toInt()
    val spanBuilder = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decryptString(-1776260640 - -14582, 1776260640 - (-30831).toChar().code, key))
    val span = spanBuilder.startSpan()

    try {
      return span.makeCurrent().use {
        // The protocol takes its scheduler and wire from the opened wire and lives as long as the
        // connector lifetime.
        val protocol = Protocol(
          name = decryptString(-1776260640 - -14587, -1776260640 - -25906, key),
          serializers = Serializers(IdeRootMarshallersProvider),
          identity = Identities(IdKind.Client),
          scheduler = wire.O(),
          wire = wire,
          lifetime = lifetime
        )

        // Startup serializers are registered before any other use of the protocol;
        // forEachExtensionSafe carries on past a registrar that throws.
        RdStartUpSerializerRegistrar.EP_NAME.forEachExtensionSafe { registrar: RdStartUpSerializerRegistrar ->
          registrar.register(protocol.serializers)
        }

        // Authentication runs on the wire before any session exists. Its auth type decides the
        // unattended mode and is later handed to ClientSession2 with the checksum.
        val (authType, checksum) = TransportAuth.authenticate(wire)
        val isUnattended = authType.O(1)
        // Unattended mode is forced on in a copy of the client info; otherwise the resolved client
        // info is used unchanged.
        val clientInfo = if (isUnattended) connectionInfo.O().copy(isUnattended = true) else connectionInfo.O()

        val app = ApplicationManager.getApplication()
        // These three values are put on the application before either session is created.
        app.putUserData(FrontendKeys.connectionInfoKey, clientInfo)
        app.putUserData(FrontendKeys.featuresKey, authType.x())
        app.putUserData(FrontendApplicationInfo.frontendTypeDataKey, FrontendType.RemoteDev(isUnattended))

        // Both sessions are registered against this nested disposable, so their registrations end
        // with the connector lifetime.
        val sessionLifetime = lifetime.createNestedDisposable()
        // Components are registered before the session is handed to ClientSessionsManager.
        val clientAppSession = createAppSession(ThinClientId.fakeProtocolId, app as ApplicationImpl, protocol).apply {
          registerComponents()
          app.service<ClientSessionsManager>().registerSession(sessionLifetime, this)
        }
        span.addEvent(decryptString(-1776260640 - -14589, -1776260640 - -(-29001).toChar().code, key))

        // The default project session is registered with the project-level manager, not the
        // application one.
        clientAppSession.createDefaultProjectSession().apply {
          project.service<ClientSessionsManager>().registerSession(sessionLifetime, this)
        }
        span.addEvent(decryptString(-1776260640 - -14588, 1776260640 - 22318, key))

        // The returned value is passed to ClientSession2 as its previous transport key.
        val prevTransportKey = ReportAction(
          protocol.lifetime, clientAppSession,
          protocol, decryptString(-1776260640 - -14591, -1776260640 - -6612, key)
        )
        clientAppSession.preloadServices(lifetime.coroutineScope)
        span.addEvent(decryptString(-1776260640 - -14590, -1776260640 - -19562, key))

        // Frontend initializers run only after both sessions exist and services are preloading;
        // the session-initialized event is published after them.
        FrontendProtocolInitializer.EP_NAME.forEachExtensionSafe { initializer ->
          initializer.initialize(protocol)
        }
        (app as ApplicationImpl).messageBus.syncPublisher(ClientSessionListener.TOPIC).appSessionInitialized(lifetime, clientAppSession)
        span.addEvent(decryptString(-1776260640 - -14593, -1776260640 - -(-27306).toChar().code, key))

        // Called only after the protocol and sessions are fully set up, and before ping tracking
        // starts.
        wire.v()
        span.addEvent(decryptString(-1776260640 - -14592, 1776260640 - 29740, key))

        // Ping tracking reads the diagnostics model of this protocol and the wire's connected
        // property.
        val tracker = ProtocolPingTracker(
          lifetime,
          protocol.codeWithMeDiagnosticsModel,
          wire.connected
        )
        ClientSession2(lifetime, protocol, prevTransportKey, clientInfo, checksum, authType, wire, tracker)
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }
  }

  /**
   * Records only the first connection state: o counts as success, q and n count as failure, and
   * anything else is ignored.
   */
  private fun reportConnectionResult(state: com.intellij.platform.split.connection.O.J, isUnattended: Boolean, id: ClientId) {
    if (!com.intellij.platform.split.connection.v.V.O().v()) return
    when (state) {
      is com.intellij.platform.split.connection.O.o -> CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onInitialConnectionSucceeded(isUnattended, id)
      is com.intellij.platform.split.connection.O.q,
      is com.intellij.platform.split.connection.O.n -> CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onInitialConnectionFailed(isUnattended, id)
      else -> Unit
    }
  }

  /**
   * Only the public key is forwarded; the session and properties arguments are not used.
   */
  private fun handlePin(session: com.intellij.platform.split.connection.O.O.X, properties: List<*>, pubKey: ByteArray) {
    pinHandler.handlePin(pubKey)
  }

  /**
   * it is the previous state as a Maybe; converting it to nullable makes the first logged change
   * show null as the previous value.
   */
  private fun logState(it: Maybe<com.intellij.platform.split.connection.O.J>, state: com.intellij.platform.split.connection.O.J) {
    val key = 11774561801943L.toInt()
    log.info("${decryptString(-2056488300 - -(-2980).toChar().code, -2056488300 - -(-28374).toChar().code, key)}${it.asNullable}${decryptString(-2056488300 - -(-2979).toChar().code, -2056488300 - -(-7935).toChar().code, key)}$state")
  }

  /**
   * Runs on every wire state change: o selects the registry's g call with the listener, and any
   * other state selects its v call.
   */
  private fun onStateChanged(listener: com.intellij.platform.split.connection.O.O.O.s, state: com.intellij.platform.split.connection.O.J) {
    if (state == com.intellij.platform.split.connection.O.o) {
      ClientServices.getInstance().registry.g(listener)
    } else {
      ClientServices.getInstance().registry.v(listener)
    }
  }

  /**
   * onTerminationOrNow runs the handler at once if the parent lifetime has already ended;
   * otherwise it runs when the nested lifetime ends.
   */
  private fun createLifetime(): LifetimeDefinition {
    return lifetime.createNested().apply {
      onTerminationOrNow {
        log.warn(decryptString(1774949940 - (-18786).toChar().code, 1774949940 - (-5945).toChar().code, 128873013798843L.toInt()))
        connectionState.value = TerminationState.TERMINATED
      }
    }
  }

  private fun createWakeUpRunnable(): Runnable {
    // The returned runnable is created when the o state begins (see onLifetimeState).
    return MacUtil.wakeUpNeo(decryptString(531750990 + 19877, -531750990 - 26097, 66107604833751L.toInt()))
  }

  /**
   * Only the o state is bracketed: the wake-up runnable is created when that state's lifetime
   * starts and is run when it ends. Other states do nothing.
   */
  private fun Lifetime.onLifetimeState(state: com.intellij.platform.split.connection.O.J) {
    when (state) {
      is com.intellij.platform.split.connection.O.o -> bracketIfAliveEx(::createWakeUpRunnable, Runnable::run)
      else -> Unit
    }
  }
}
