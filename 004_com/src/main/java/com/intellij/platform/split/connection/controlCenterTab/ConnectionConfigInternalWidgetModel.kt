/*
 * Backs a connection-settings panel with reactive rd properties. Ping readings from the subclass
 * flow into display strings. Editable duration fields push parsed values into a transport delay, a
 * UI delay processor or ConnectionTimeouts, and the current client's wire status is mirrored into
 * a string property. Construction runs in declaration order: field initializers subscribe to pings
 * and wire entries, then the init block loads saved values from componentState, writes later edits
 * back to it, starts the UI delay processor and links the enabled flag to
 * ConnectionConfigurationWidgetService. Callers may then start the wire stats refresh and the
 * message bus subscription, each tied to the lifetime they pass.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.bandwidth.ConnectionState
import com.intellij.platform.split.connection.registry.WireEntryRegistry
import com.intellij.platform.split.connection.util.config.settings.ConnectionTimeouts
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project
) {
  /**
   * Starts from the service flag. The init block writes every later change back to the service,
   * and subscribeOnProxyState feeds bus events in, so the property and the service stay in step.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)

  val pingsDirectProperty: IProperty<String> = Property("").also {
    // Each Int ping is mapped through delayPresentation for as long as the class lifetime lives,
    // so the UI only ever sees formatted text.
    getDirectPings(project).flowInto(lifetime, it) { i -> delayPresentation(i) }
  }

  val pingUiProperty: IProperty<String> = Property("").also {
    getUiPings(project).flowInto(lifetime, it) {
      i -> delayPresentation(i)
    }
  }

  /**
   * Holds the value produced by toTransportDelay for the direct ping delay. The init block and the
   * wire-entry listeners both read it and apply it to transports.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * Text that toKotlinDurationOrNull cannot parse is dropped, so the transport delay keeps its
   * previous value instead of being cleared.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(1179761070 - (-4886).toChar().code, -1179761070 - -(-11481).toChar().code, 128882198937546L.toInt()),
    unit = DurationUnit.MILLISECONDS
  ) { it.toKotlinDurationOrNull()?.let { duration -> onDirectPingDelayChanged(duration) } }

  /**
   * Unlike the direct delay, a parsed value here goes to uiThreadDelayProcessor and not to any
   * transport.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(1179761070 - (-4889).toChar().code, 1179761070 - (-3861).toChar().code, 128882198937546L.toInt()),
    unit = DurationUnit.MILLISECONDS
  ) { it.toKotlinDurationOrNull()?.let { duration -> onUiPingDelayChanged(duration) } }

  /**
   * Kept apart from the connection properties so resetConfiguration can join both groups while
   * subclasses override only connectionConfigProperties.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(delayPingDirectProperty, delayPingUiProperty)

  abstract fun getUiPings(project: Project): IPropertyView<Int>
  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  abstract fun getWireStorage(): WireEntryRegistry

  val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * The status text starts as ConnectionState.INITIAL and is replaced by
   * WireConnectionStateListener as the current client's status changes.
   */
  val wireConnectionStateProperty: IProperty<String> = Property(ConnectionState.INITIAL.toString()).also {
    val wireStorage = getWireStorage()

    // Watch current client's connection state
    val currentClientId = ClientSessionsUtil.getCurrentSession(application).clientId
    val registeredEntry = wireStorage.entry(currentClientId)
    // Returning from also skips both the status listener and the per-entry connected listeners
    // below, so without a registered entry neither the status text nor the delays are ever
    // applied.
    if (registeredEntry == null) {
      logger.error(decryptString(1179761070 - (-4888).toChar().code, -1179630000 + -(-12734).toChar().code, 128882198937546L.toInt()))
      return@also
    }
    // The status handler runs on the EDT, so the UI property is written from the UI thread.
    registeredEntry.connection.state.status.adviseSuspend(lifetime, Dispatchers.EDT,
                                                          handler = WireConnectionStateListener(it))

    // Set transport delay when a wire entry gets connected
    wireStorage.getAllEntries().forEach { wireEntry ->
      wireEntry.connection.state.connected.advise(lifetime) { connected ->
        if (!connected) return@advise
        // While the widget is disabled a reconnect applies no delay. A null clientState or
        // transport also skips it.
        if (!service<ConnectionConfigurationWidgetService>().isEnabled) return@advise
        (wireEntry.connection.state.clientState ?: return@advise)
          .transport
          ?.setDelay(delayPingDirectOneSideProperty.value)
      }
    }
  }

  /**
   * Lazy, but the array below reads it during construction, so it is created before the init block
   * runs.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionTimeouts.defaultConnectionIdleTimeout) {
      it.toKotlinDurationOrNull()?.let { duration -> ConnectionTimeouts.updateConnectionIdleTimeout(duration) }
    }
  }

  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionTimeouts.defaultPingsInterval) {
      it.toKotlinDurationOrNull()?.let { duration -> ConnectionTimeouts.updatePingsInterval(duration) }
    }
  }

  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionTimeouts.defaultTransportLifetimeTerminationDelay) {
      it.toKotlinDurationOrNull()?.let { duration -> ConnectionTimeouts.updateTransportLifetimeTerminationDelay(duration) }
    }
  }

  /**
   * Listing the lazy properties here forces all three to exist by the time applyValuesFromState
   * reads them.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty
  )
  /**
   * Open so subclasses can add or replace connection properties. resetConfiguration sees the
   * override through _allConfigProperties.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>> get() = _connectionConfigProperties

  /**
   * A getter, so the combined array is rebuilt on each call and picks up any override of
   * connectionConfigProperties.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>> get() = _pingDelayProperties + connectionConfigProperties

  /**
   * Runs in the class lifetime's coroutine scope and stops when that lifetime ends. Its loop is
   * started from the init block.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  /**
   * The subscription lasts for the lifetime passed in, not the class lifetime. Each state event
   * sets enabledProperty, which then updates the service through the init-block listener.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC,
                                     object : ConnectionConfigurationWidgetInternalListener {
      override fun onStateChanged(state: Boolean) {
        if (logger.isTraceEnabled) {
          logger.trace(logPrefix + state)
        }
        enabledProperty.set(state)
      }
    })
  }

  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * Loading saved values comes before subscribing to changes, so the first load is not written
   * back into componentState.
   */
  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()

    uiThreadDelayProcessor.launchUiDelaysProcessor()

    enabledProperty.adviseNotNull(lifetime) {
      service<ConnectionConfigurationWidgetService>().isEnabled = it
    }

    // Applies the delay only to the current client's transport. An unknown client is logged at
    // info level and ignored, and nothing is applied while the widget is disabled.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      val clientInfo = getWireStorage().entryState(ClientSessionsUtil.getCurrentSession(application).clientId)
      if (clientInfo == null) {
        logger.info(decryptString(1859490090 - (-26836).toChar().code, 1859359020 + (-3388).toChar().code, 80610381744866L.toInt()))
        return@advise
      }
      if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        clientInfo.transport.setDelay(delay)
      }
    }
  }

  /**
   * The raw delay is not stored directly: toTransportDelay's result becomes the one-side value
   * that the listeners pass to transports.
   */
  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * A ping of 1500 ms becomes 1.5 passed to the format pattern, padded to five characters, plus a
   * suffix. A ping of 42 becomes "  42" padded to four characters, plus a different suffix.
   */
  private fun delayPresentation(valueMs: Int): String = if (valueMs >= 1000) {
    decryptString(1889767260 - 28072, -1889767260 - -15101, 61257228784308L.toInt()).format(valueMs / 1000.0).padStart(5) +
    decryptString(1889767260 - 28074, -1889767260 - -13082, 61257228784308L.toInt())
  }
  else {
    "$valueMs".padStart(4) + decryptString(1889767260 - 28071, -1889767260 - -19130, 61257228784308L.toInt())
  }

  /**
   * Copies each saved number and unit into the editable fields. Every change fires that field's
   * own callback, so saved delays and timeouts are applied at startup.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  /**
   * The number is stored as text because the editable field holds a string value beside its unit.
   */
  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Only properties that differ from their default are reset, so unchanged fields fire no change
   * callbacks.
   */
  open fun resetConfiguration() {
    for (property in _allConfigProperties) {
      if (property.isDefault.not()) {
        property.reset()
      }
    }
  }

  /**
   * Writes each edit back into the persisted state. Text that is not a whole number, such as "abc"
   * or "1.5", is saved as 0.
   */
  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty
  ) {
    subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.unit = durationEntry.unit
    }
  }

  /**
   * Every 500 ms a WireStatsUpdater is launched on the UI. The loop ends when the given lifetime
   * stops, because isActive turns false or delay is cancelled.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi(action = WireStatsUpdater(this@ConnectionConfigInternalWidgetModel))
        delay(500)
      }
    }
  }

  companion object {
    /**
     * The table is filled once when the companion loads. decryptString reads entries from it on
     * demand.
     */
    private val encryptedStrings: Array<String> = decodeStringTable()
    /**
     * Cache of unmasked strings by table index. It has the same 26 slots as the table's initial
     * capacity.
     */
    private val decryptedStrings = arrayOfNulls<String>(26)

    private val logger = logger<Companion>()

    /**
     * Drops the two units finer than milliseconds, leaving the five units from milliseconds up to
     * days.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    private val logPrefix: String = run {
      val chars = "".toCharArray()
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 49
          1 -> 18
          2 -> 31
          3 -> 123
          4 -> 110
          5 -> 8
          else -> 44
        }
        // Each character is XORed with 120 XORed with a key that cycles through seven values by
        // position.
        chars[i] = (chars[i].code xor (120 xor key)).toChar()
      }
      String(chars).intern()
    }

    /**
     * Two chunked sources with different first lengths and masks are appended in order, so the
     * second source's indices follow the first.
     */
    private fun decodeStringTable(): Array<String> {
      val table = ArrayList<String>(26)
      decodeChunks("", 8, 93, table)
      decodeChunks("", 13, 95, table)
      return table.toTypedArray()
    }

    // Every chunk but the first is preceded by a character holding its length
    private fun decodeChunks(data: String, firstLength: Int, mask: Int, table: MutableList<String>) {
      // The first chunk's length comes from the caller. Each later length is read from the
      // character just after the previous chunk.
      var length = firstLength
      var index = -1
      while (true) {
        // index starts at -1, so the first pass reads from 0. Later passes step past the length
        // character. With firstLength 8 the first chunk is 0..8, its successor's length is at
        // index 8, and that chunk starts at 9.
        index++
        val chars = data.substring(index, index + length).toCharArray()
        for (i in chars.indices) {
          val key = when (i % 7) {
            0 -> 73
            1 -> 121
            2 -> 75
            3 -> 101
            4 -> 101
            5 -> 32
            else -> 94
          }
          // Each character is XORed with the mask XORed with a key that cycles through seven
          // values by position.
          chars[i] = (chars[i].code xor (mask xor key)).toChar()
        }
        table.add(String(chars).intern())
        index += length
        // The loop ends when the index reaches the data's end, so the data must finish exactly
        // after a chunk.
        if (index >= data.length) break
        length = data[index].code
      }
    }

    private fun decryptString(indexPart: Int, keyPart: Int, salt: Int): String {
      // Three arguments combine into a 16-bit index. It must fall within the 26-entry table and
      // cache or the lookup fails.
      val index = (indexPart xor salt xor 0xffffb30b.toInt()) and 0xffff
      // A cached result is returned at once, so each entry is unmasked at most once.
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index].toCharArray()
      // The seed comes from a fixed 256-way lookup on the low byte of the entry's first character.
      val seed = when (chars[0].code and 0xff) {
        0 -> 92
        1 -> 169
        2 -> 231
        3 -> 226
        4 -> 181
        5 -> 239
        6 -> 168
        7 -> 54
        8 -> 217
        9 -> 86
        10 -> 133
        11 -> 228
        12 -> 63
        13 -> 87
        14 -> 61
        15 -> 31
        16 -> 79
        17 -> 235
        18 -> 222
        19 -> 244
        20 -> 240
        21 -> 241
        22 -> 77
        23 -> 21
        24 -> 106
        25 -> 229
        26 -> 17
        27 -> 72
        28 -> 108
        29 -> 192
        30 -> 9
        31 -> 117
        32 -> 38
        33 -> 243
        34 -> 245
        35 -> 234
        36 -> 6
        37 -> 198
        38 -> 153
        39 -> 171
        40 -> 213
        41 -> 156
        42 -> 51
        43 -> 146
        44 -> 203
        45 -> 227
        46 -> 183
        47 -> 67
        48 -> 173
        49 -> 210
        50 -> 247
        51 -> 161
        52 -> 185
        53 -> 47
        54 -> 69
        55 -> 46
        56 -> 24
        57 -> 1
        58 -> 82
        59 -> 73
        60 -> 18
        61 -> 252
        62 -> 158
        63 -> 179
        64 -> 242
        65 -> 110
        66 -> 101
        67 -> 225
        68 -> 218
        69 -> 136
        70 -> 88
        71 -> 76
        72 -> 32
        73 -> 182
        74 -> 163
        75 -> 236
        76 -> 7
        77 -> 238
        78 -> 15
        79 -> 11
        80 -> 27
        81 -> 205
        82 -> 124
        83 -> 139
        84 -> 167
        85 -> 178
        86 -> 98
        87 -> 20
        88 -> 26
        89 -> 50
        90 -> 105
        91 -> 154
        92 -> 85
        93 -> 33
        94 -> 160
        95 -> 250
        96 -> 138
        97 -> 172
        98 -> 102
        99 -> 157
        100 -> 151
        101 -> 177
        102 -> 223
        103 -> 248
        104 -> 123
        105 -> 134
        106 -> 206
        107 -> 150
        108 -> 22
        109 -> 147
        110 -> 29
        111 -> 155
        112 -> 0
        113 -> 207
        114 -> 107
        115 -> 93
        116 -> 58
        117 -> 40
        118 -> 189
        119 -> 60
        120 -> 145
        121 -> 10
        122 -> 148
        123 -> 164
        124 -> 75
        125 -> 253
        126 -> 100
        127 -> 194
        128 -> 2
        129 -> 216
        130 -> 188
        131 -> 220
        132 -> 99
        133 -> 214
        134 -> 16
        135 -> 208
        136 -> 204
        137 -> 184
        138 -> 175
        139 -> 74
        140 -> 42
        141 -> 180
        142 -> 251
        143 -> 137
        144 -> 91
        145 -> 78
        146 -> 94
        147 -> 95
        148 -> 53
        149 -> 174
        150 -> 49
        151 -> 8
        152 -> 3
        153 -> 57
        154 -> 126
        155 -> 141
        156 -> 4
        157 -> 219
        158 -> 140
        159 -> 70
        160 -> 36
        161 -> 152
        162 -> 186
        163 -> 122
        164 -> 113
        165 -> 97
        166 -> 195
        167 -> 116
        168 -> 232
        169 -> 37
        170 -> 115
        171 -> 84
        172 -> 59
        173 -> 64
        174 -> 230
        175 -> 202
        176 -> 25
        177 -> 83
        178 -> 131
        179 -> 89
        180 -> 165
        181 -> 103
        182 -> 215
        183 -> 14
        184 -> 193
        185 -> 19
        186 -> 128
        187 -> 144
        188 -> 30
        189 -> 246
        190 -> 118
        191 -> 48
        192 -> 114
        193 -> 56
        194 -> 44
        195 -> 62
        196 -> 65
        197 -> 71
        198 -> 45
        199 -> 143
        200 -> 104
        201 -> 199
        202 -> 127
        203 -> 111
        204 -> 135
        205 -> 130
        206 -> 237
        207 -> 176
        208 -> 96
        209 -> 200
        210 -> 190
        211 -> 224
        212 -> 12
        213 -> 23
        214 -> 81
        215 -> 41
        216 -> 149
        217 -> 142
        218 -> 55
        219 -> 121
        220 -> 249
        221 -> 170
        222 -> 162
        223 -> 90
        224 -> 39
        225 -> 43
        226 -> 52
        227 -> 132
        228 -> 34
        229 -> 254
        230 -> 221
        231 -> 109
        232 -> 159
        233 -> 191
        234 -> 5
        235 -> 166
        236 -> 112
        237 -> 187
        238 -> 28
        239 -> 119
        240 -> 255
        241 -> 35
        242 -> 13
        243 -> 196
        244 -> 201
        245 -> 120
        246 -> 80
        247 -> 125
        248 -> 233
        249 -> 211
        250 -> 66
        251 -> 129
        252 -> 197
        253 -> 68
        254 -> 212
        else -> 209
      }
      // The key's low byte feeds the even positions and its second byte feeds the odd ones.
      val key = keyPart xor salt
      // Subtracting the seed can go negative. It wraps into 0..255, so a low byte of 10 with seed
      // 20 gives 246.
      var evenKey = (key and 0xff) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((key and 0xffff) ushr 8) - seed
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key rotates right by three bits within a byte and is XORed with the just-unmasked
          // character. A key of 0x10 becomes 0x02 before that XOR, so each character depends on
          // all earlier ones at the same parity.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and cached, so repeated calls return the same instance.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}

// Shows how many wires are registered and how much data they hold.
internal class WireStatsUpdater(
  private val model: ConnectionConfigInternalWidgetModel,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Runs on the UI through launchChildOnUi. It counts the registry's current entries and adds up
   * each entry's dataSize.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    val entries = model.getWireStorage().getAllEntries()
    // An empty registry shows "0 wires, 0 bytes".
    model.transportSpeedStateProperty.set("${entries.size} wires, ${entries.sumOf { it.stateHolder.state.dataSize }} bytes")
  }
}
