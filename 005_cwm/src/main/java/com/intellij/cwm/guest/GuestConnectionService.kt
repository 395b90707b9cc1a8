/*
 * Tracks one guest's connection to a shared project session and reports it. startGuestSession
 * captures the session id, the client connection, its connection info and an event sender, then on
 * an IO coroutine logs a lifecycle statistic and sends a connected event. reportGuestStatistics
 * later computes the connection duration and, in a background child coroutine, sends a
 * disconnected event and logs the disconnect. startGuestSession must run first, because
 * reportGuestStatistics dereferences the connection it captured. A flag array in the companion is
 * shared by every instance, and while it is non-null most methods take early exits; log texts come
 * from encoded pieces that decodeString turns into text on first use and caches.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.host.events.ClientMonikers
import com.intellij.cwm.host.events.GuestEventSender
import com.intellij.cwm.host.session.join.ControlState
import com.intellij.cwm.host.session.join.EventsJoinLinkData
import com.intellij.cwm.host.session.services.ConnectionServices
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.ClientConnection
import com.intellij.platform.split.connection.impl.RelayedConnectionState
import com.intellij.platform.split.connection.impl.server.HandshakeClientConnection
import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo
import com.jetbrains.codeWithMe.client.ClientInfo
import com.jetbrains.codeWithMe.model.HiddenCalls
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.HostConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException

class GuestConnectionService(private val session: ClientProjectSession, private val scope: CoroutineScope) : LifetimedService() {
  /**
   * Set by startGuestSession; notifyDisconnected reads this stored connection rather than asking
   * the manager again.
   */
  private var clientConnection: ClientConnection? = null
  /**
   * Stays null when the control flags were set at start, and can be replaced through
   * setConnectionInfo; logGuestConnected and notifyDisconnected read it.
   */
  private var connectionInfo: ConnectionInfo? = null

  /**
   * Copied from the join link manager at start and checked for null in reportGuestStatistics
   * before the disconnect is logged.
   */
  private var sessionId: String? = null
  /**
   * Null either when the control flags are set or when the join link data carries no events
   * sender; both send methods log and return on null.
   */
  private var guestEventSender: GuestEventSender? = null

  // the start value is produced by a method that is looked up and invoked reflectively
  private var connectedAtMillis: Long = HiddenCalls.arguments().let { arguments ->
    val method = HiddenCalls.method(4546764513568078338L, 137453014695635L)
    // Runs once per instance at construction. reportGuestStatistics subtracts this value from a
    // second reflective result, so both calls must return numbers on the same scale.
    try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflection wrapper so that callers see the invoked method's own exception.
      throw e.targetException
    }
  }

  fun getConnectionInfo(): ConnectionInfo? {
    return connectionInfo
  }

  /**
   * Replacing the value here changes what the later disconnect event and the connect statistic
   * report.
   */
  fun setConnectionInfo(connectionInfo: ConnectionInfo?) {
    this.connectionInfo = connectionInfo
  }

  /**
   * Must be called before reportGuestStatistics. It captures the state that the disconnect path
   * later reuses and starts the connect reporting.
   */
  fun startGuestSession() {
    val sessionsService = ConnectionServices.getInstance(session.project).connectionService()
    // Casts the connection service to HostConnectionManager; the same object is passed on to
    // notifyConnected.
    val connectionManager = (sessionsService as HostConnectionManager).clientConnections().forClient(session.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(session.project)
    val flags = getControlFlags()
    sessionId = joinLinkManager.currentSessionId
    clientConnection = connectionManager.channel().connection()
    connectionInfo =
      if (flags == null) clientConnection?.connectionInfo() else null
    val joinLinkData = joinLinkManager.joinLinkData
    // With the flags set, the plain as cast throws ClassCastException for any other non-null type.
    // Without them, as? yields null, which leaves the sender null.
    val eventsLinkData = if (flags != null) joinLinkData as EventsJoinLinkData? else joinLinkData as? EventsJoinLinkData
    val eventSender = eventsLinkData?.eventsConfig()?.sender()
    guestEventSender = if (flags != null) null else eventSender

    // The error is logged only outside runs from sources and integration tests, and only when the
    // flags are unset.
    if (flags == null && guestEventSender == null && !PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
      LOG.error(decodeString(-1256402776, -1256413874, 21390193528391L.toInt()))
    }

    // On the IO dispatcher, the statistic is logged before the connected event is sent. Both
    // methods catch their own throwables, so neither can stop the other.
    scope.launch(Dispatchers.IO) {
      logGuestConnected()
      notifyConnected(sessionsService)
    }
    // Once ControlState reports flags, this class's shared flags become a four-slot array of
    // nulls. Every later getControlFlags check in any instance then takes its early exit; the
    // coroutine just launched reads the flags when it runs.
    if (ControlState.controlFlags() != null) {
      setControlFlags(arrayOfNulls(4))
    }
  }

  /**
   * Called after startGuestSession. It gathers every value synchronously on the calling thread and
   * only then starts the sends in a background child coroutine.
   */
  fun reportGuestStatistics() {
    val sessionsService = ConnectionServices.getInstance(session.project).connectionService()

    // Takes the state value at this moment: relayed connections get one encoded label and all
    // others another. The label is later passed on as the disconnect reason.
    val transportType = clientConnection!!.state().value.let {
      when (it) {
        is RelayedConnectionState -> decodeString(1539175060, -1539155503, 110220206550138L.toInt())
        else -> decodeString(1539175059, -1539171413, 110220206550138L.toInt())
      }
    }
    val flags = getControlFlags()
    // The duration is this reflective result minus connectedAtMillis, taken at construction.
    val clientConnectionDurationInMillis = HiddenCalls.arguments().let { arguments ->
      val method = HiddenCalls.method(3292205002919815339L, 110220206550138L)
      try {
        method.invoke(null, *arguments) as Long
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    } - connectedAtMillis
    // With the flags set, it throws serviceNotFoundError before any statistic is gathered or
    // anything is launched.
    if (flags != null) {
      throw serviceNotFoundError(session.project, ConnectionManager::class.java)
    }
    val connectedGuestsService = session.project.service<ConnectionManager>()
    val connectedGuests = connectedGuestsService.guestsCount()
    val user = FollowMeManager.getInstance(session.project).getUser(session.clientId)

    @Suppress("RedundantNullableReturnType")            // It can very well be null
    val sessionId: String? = this.sessionId
    // A null id means startGuestSession found no current session id; the disconnect is then
    // neither sent nor logged.
    if (sessionId == null) {
      LOG.error(decodeString(1539175058, -1539159706, 110220206550138L.toInt()))
      return
    }

    // Inside the child coroutine, notifyDisconnected finishes before logGuestDisconnected starts.
    // The transport label travels to it as disconnectReason.
    scope.launchChildBackground {
      notifyDisconnected(sessionsService as HostConnectionManager, clientConnectionDurationInMillis, transportType)
      logGuestDisconnected(clientConnectionDurationInMillis, connectedGuests, user, sessionId)
    }
  }

  /**
   * Looks up the client's connection afresh rather than using the stored field. Any throwable,
   * whether from the lookup or the send, ends as a warning and is not rethrown.
   */
  private suspend fun notifyConnected(connectionManager: HostConnectionManager) {
    val flags = getControlFlags()
    try {
      val clientConnectionValue = connectionManager.clientConnections().forClient(session.clientId).channel().connection()
      val connectionInfoValue = clientConnectionValue.connectionInfo()
      // The lookup above still runs before this flag check, so a failing lookup is logged even
      // while the flags are set.
      if (flags != null) {
        return
      }
      if (connectionInfoValue == null) {
        LOG.error(decodeString(1635856758, 1635844673, 2626884136850L.toInt()))
        return
      }
      // Client info is available only for handshake connections; otherwise the moniker and user
      // subject both stay null and are sent as null.
      val transport = (clientConnectionValue as? HandshakeClientConnection)?.handshake()?.clientInfo()
      val clientInfo = transport as? ClientInfo
      val connectedClientMoniker = clientInfo?.let { ClientMonikers.of(it) }
      val connectedUserSubject = clientInfo?.userSubject()
      val installInfo = connectionManager.installInfo(connectionInfoValue)
      sendConnectedEvent(connectionInfoValue.transportType(), installInfo.anonymizedInstallId(), connectedClientMoniker, connectedUserSubject)
    }
    catch (t: Throwable) {
      LOG.warn(decodeString(1635856757, -1635876148, 2626884136850L.toInt()) + t.message, t)
    }
  }

  /**
   * Uses the connection and info stored by startGuestSession, so it reports the connection that
   * was captured at start.
   */
  private suspend fun notifyDisconnected(connectionManager: HostConnectionManager, clientConnectionDurationInMillis: Long, disconnectReason: String) {
    val flags = getControlFlags()
    try {
      val capturedConnectionInfo = connectionInfo
      // The info is read before this check, but while the flags are set nothing is used.
      if (flags != null) {
        return
      }
      if (capturedConnectionInfo == null) {
        LOG.error(decodeString(1372460260, -1372473610, 71140465822223L.toInt()))
        return
      }

      val transport = (clientConnection as? HandshakeClientConnection)?.handshake()?.clientInfo()
      val clientInfo = transport as? ClientInfo
      val disconnectedClientMoniker = clientInfo?.let { ClientMonikers.of(it) }
      val disconnectedUserSubject = clientInfo?.userSubject()
      val installInfo = connectionManager.installInfo(capturedConnectionInfo)
      sendDisconnectedEvent(capturedConnectionInfo.transportType(), installInfo.anonymizedInstallId(), clientConnectionDurationInMillis,
                            disconnectedClientMoniker, disconnectReason, disconnectedUserSubject)
    }
    catch (t: Throwable) {
      LOG.warn(decodeString(1372460261, -1372471418, 71140465822223L.toInt()) + t.message, t)
    }
  }

  /**
   * Checks the flags first and then the sender, logging only outside source and integration-test
   * runs. The send itself is wrapped in withExponentialRetry with the arguments 2.0 and 3.
   */
  private suspend fun sendConnectedEvent(
    transportType: TransportType,
    clientAnonymizedInstallId: String?,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    val flags = getControlFlags()
    if (flags != null) {
      return
    }
    if (guestEventSender == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest())
        LOG.error(decodeString(365187274, 365169300, 22642702388777L.toInt()))
      return
    }
    withExponentialRetry(2.0, 3) {
      invokeConnectedEvent(transportType, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
  }

  /**
   * Follows the same guard order as sendConnectedEvent: flags first, then the sender, then the
   * retried send.
   */
  private suspend fun sendDisconnectedEvent(
    transportType: TransportType,
    clientAnonymizedInstallId: String?,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?,
  ) {
    val flags = getControlFlags()
    if (flags != null) {
      return
    }
    if (guestEventSender == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest())
        LOG.error(decodeString(1197794081, 1197780458, 137493590261187L.toInt()))
      return
    }
    withExponentialRetry(2.0, 3) {
      invokeDisconnectedEvent(transportType, clientConnectionDurationInMillis, disconnectReason, clientAnonymizedInstallId,
                              disconnectedClientMoniker, disconnectedUserSubject)
    }
  }

  /**
   * By position, connectionId receives the anonymized install id and connectedUserName the client
   * moniker from sendConnectedEvent. The !! depends on the caller's null check of the sender.
   */
  private fun invokeConnectedEvent(
    transportType: TransportType,
    connectionId: String?,
    connectedUserName: String?,
    connectedUserSubject: String?,
  ) {
    val connectionType = connectionTransportToString(transportType)
    guestEventSender!!.guestConnected(connectionType, connectionId, connectedUserName, connectedUserSubject)
  }

  /**
   * The parameter order differs from sendDisconnectedEvent's. The arguments there are passed by
   * position: install id as connectionId, moniker as disconnectedUserName.
   */
  private fun invokeDisconnectedEvent(
    transportType: TransportType,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String,
    connectionId: String?,
    disconnectedUserName: String?,
    disconnectedUserSubject: String?,
  ) {
    val connectionType = connectionTransportToString(transportType)
    guestEventSender!!.guestDisconnected(connectionType, clientConnectionDurationInMillis, disconnectReason, connectionId, disconnectedUserName, disconnectedUserSubject)
  }

  private fun logGuestConnected() {
    try {
      // Counts every guest session of the project, including this one, at the time the coroutine
      // runs.
      val guestsCount = ClientSessionsManager.getProjectSessions(session.project, ClientKind.GUEST)
      val guestPermissions = CwmSharedPermissionManager.getInstance(session.project).getClientPermissionModel(session).toStatisticsData()
      // A null session id or null connectionInfo throws here. The catch below turns that into a
      // warning, so no statistic is recorded.
      val currentSessionId = BackendJoinLinkManager.getInstance(session.project).currentSessionId!!

      CodeWithMeLifecycleLogger.onCwmGuestConnected(
        currentSessionId,
        session.clientId,
        guestsCount.size,
        guestPermissions,
        connectionInfo!!.transportType(),
        AppMode.isRemoteDevHost(),
      )
    }
    catch (t: Throwable) {
      LOG.warn(decodeString(-320163577, 320152839, 51471208247270L.toInt()) + t.message, t)
    }
  }

  /**
   * The client id is rebuilt from the user model that was looked up when reportGuestStatistics
   * ran.
   */
  private fun logGuestDisconnected(clientConnectionDurationInMillis: Long, connectedGuests: Int, user: RdUserModel, sessionId: String) {
    try {
      // ms to minutes
      val clientDuration = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleLogger.onCwmGuestDisconnected(sessionId, ClientId(user.userId.clientIdValue), connectedGuests, clientDuration)
    }
    catch (t: Throwable) {
      LOG.warn(decodeString(-1270998921, -1270989686, 133033588016791L.toInt()) + t.message, t)
    }
  }

  /**
   * Companion members are shared by all instances. The encoded tables are filled once in init,
   * before LOG is initialized, so init must not log.
   */
  companion object {
    // a non-null value sends the methods above down their early-exit paths
    private var controlFlags: Array<String?>? = null

    /**
     * Filled by init with seventeen encoded pieces, which decodeString indexes by slot.
     */
    private val encodedStrings: Array<String?>
    /**
     * One cache entry per piece, filled lazily by decodeString.
     */
    private val decodedStrings: Array<String?>

    // start value of the running keys in decodeString, chosen by the first char of the encoded text
    private val KEY_TABLE = intArrayOf(
      111, 127, 203, 164, 38, 180, 126, 75, 46, 201,
      140, 152, 50, 154, 234, 223, 141, 82, 227, 138,
      178, 29, 7, 231, 155, 151, 57, 95, 159, 170,
      202, 193, 128, 113, 39, 0, 131, 84, 62, 44,
      246, 65, 120, 147, 1, 54, 211, 34, 97, 247,
      51, 233, 49, 93, 165, 136, 107, 184, 149, 174,
      235, 45, 43, 148, 252, 196, 116, 157, 240, 100,
      255, 118, 22, 236, 144, 243, 137, 31, 81, 103,
      115, 27, 76, 35, 77, 254, 191, 150, 208, 187,
      88, 189, 241, 160, 17, 71, 18, 219, 162, 74,
      98, 6, 168, 5, 102, 123, 198, 133, 200, 73,
      99, 213, 172, 166, 63, 129, 134, 70, 66, 135,
      232, 91, 36, 83, 90, 175, 217, 212, 222, 4,
      110, 106, 15, 226, 132, 214, 96, 78, 10, 55,
      163, 210, 56, 60, 86, 48, 239, 2, 16, 87,
      21, 9, 190, 181, 229, 215, 171, 94, 59, 3,
      69, 105, 225, 89, 251, 167, 14, 85, 25, 53,
      177, 142, 8, 205, 218, 248, 220, 67, 139, 185,
      30, 64, 47, 199, 130, 42, 117, 188, 19, 125,
      230, 40, 182, 206, 228, 61, 13, 24, 41, 242,
      23, 244, 249, 156, 145, 146, 238, 124, 204, 108,
      80, 92, 186, 207, 224, 161, 253, 221, 109, 179,
      153, 32, 197, 192, 104, 237, 121, 143, 195, 72,
      79, 122, 33, 12, 101, 176, 173, 68, 20, 112,
      194, 245, 26, 119, 28, 250, 11, 216, 169, 58,
      114, 158, 37, 52, 209, 183,
    )

    /**
     * Property initializers and this block run in textual order. Because of that, controlFlags is
     * already null when setControlFlags is called, and LOG does not exist yet.
     */
    init {
      val pieces = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var length = data.length
      // The first piece's length is fixed; each later piece's length is the character that follows
      // the previous piece.
      var pieceLength = '\u000e'.code
      var position = -1
      setControlFlags(null)
      var mask = 53
      var lastPart = false
      // the data holds length-prefixed pieces in two parts, each XOR-ed with its part's mask and a 7-value key
      while (true) {
        position++
        val chars = data.substring(position, position + pieceLength).toCharArray()
        var k = 0
        do {
          val key = when (k % 7) {
            0 -> 79
            1 -> 86
            2 -> 99
            3 -> 115
            4 -> 86
            5 -> 4
            else -> 80
          }
          chars[k] = (chars[k].code xor (mask xor key)).toChar()
          k++
        } while (k < chars.size)
        pieces[count++] = String(chars).intern()
        position += pieceLength
        // While data remains, the character at position gives the next length, and the loop skips
        // past it by incrementing position.
        if (position < length) {
          pieceLength = data[position].code
          continue
        }
        // When the first part is used up, the loop switches once to the second part with mask 123
        // and a fixed first length. It stops after that part ends.
        if (lastPart) {
          break
        }
        data = ""
        length = data.length
        pieceLength = 'G'.code
        position = -1
        mask = 123
        lastPart = true
      }
      encodedStrings = pieces
      decodedStrings = arrayOfNulls(17)
    }

    private val LOG = logger<GuestConnectionService>()

    @JvmStatic
    fun setControlFlags(flags: Array<String?>?) {
      controlFlags = flags
    }

    @JvmStatic
    fun getControlFlags(): Array<String?>? {
      return controlFlags
    }

    private fun connectionTransportToString(transportType: TransportType): String {
      return transportType.toString()
    }

    // decodes a prepared piece once and caches the result
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      val slot = (index xor seed xor 0xffffdeed.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The start offset comes from KEY_TABLE, indexed by the low byte of the first encoded
        // character.
        val offset = KEY_TABLE[chars[0].code and 0xff]
        val mixed = key xor seed
        // Even positions start from the low byte of key xor seed, odd positions from its second
        // byte, each reduced by the offset modulo 256: a byte of 5 with an offset of 10 gives 251.
        var even = (mixed and 0xff) - offset
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) {
          odd += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // Rotates the running key right by three bits within a byte, then mixes in the decoded
            // character. For example, 251 rotates to 127 before that XOR.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and stored, so later calls for the same slot return this exact string.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
