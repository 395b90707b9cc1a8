/*
 * Keeps one WireEntry per ClientId in a concurrent map and takes entries out by explicit calls, by
 * an idle timeout and by a size limit. putEntry adds an entry inside its session lifetime bracket,
 * so the entry is removed again when that lifetime ends. Lookups go through entry(), which logs
 * every access. updateTimestamp and dropClient set an entry's timestamp, clearTimestamp and
 * terminateClient clear it, and isEntryExpired measures the timestamp against timeout. Background
 * loops started in init call expire() when verbose is set and checkAllStale() when autoExpire is
 * set; explicit and timed removals go through disposeEntry.
 */
package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.settings.advanced.wire.WireEntrySettings
import com.intellij.platform.split.connection.wire.client.info.ClientInfo
import com.jetbrains.codeWithMe.model.c
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay
import org.jetbrains.annotations.TestOnly
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration

/**
 * A null timeout disables idle expiry. A null interval or maxAgeMillis falls back to
 * WireEntrySettings, which is read again on every access. When verbose is true, timeout must be
 * non-null or construction fails.
 */
class WireEntryRegistry(
  private val lifetime: Lifetime,
  private val autoExpire: Boolean = true,
  private val verbose: Boolean = false,
  private val timeout: Duration? = null,
  private val interval: Duration? = null,
  private val maxAgeMillis: Long? = null,
) {
  /**
   * Companion properties initialize in declaration order. Both string arrays must be filled before
   * dateFormatter runs decode, so moving dateFormatter above them would make decode read null
   * arrays.
   */
  companion object {
    // Packed, encrypted message texts; decoded lazily by decode()
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache of decoded texts, indexed by the same slot numbers as encodedStrings. Both arrays hold
     * 82 slots, so every slot computed in decode must fall in 0..81.
     */
    private val decodedStrings = arrayOfNulls<String>(82)

    private val dateFormatter = DateTimeFormatter.ofPattern(decode(1023039837, -1023025256, 25137420562162L))

    /**
     * count carries across unpack calls, so the order of the calls fixes which slot each piece
     * lands in.
     */
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(82)
      var count = 0

      // Each chunk is a run of pieces; the length of every following piece is stored in the char before it
      fun unpack(data: String, firstLength: Int, key: Int) {
        // index starts at -1 so that the increment at the top of the loop lands on 0 for the first
        // piece, which has no length char in front of it.
        var length = firstLength
        var index = -1
        while (true) {
          index++
          result[count++] = unmask(data.substring(index, index + length), key)
          // After a piece is read, index points at the length char of the next piece. For example,
          // with firstLength 3 the loop reads chars 0..2, moves index to 3, takes the length from
          // char 3, and then starts the next piece at 4.
          index += length
          // Stops once the last piece has been consumed, so a chunk must end exactly at the end of
          // a piece.
          if (index >= data.length) break
          length = data[index].code
        }
      }

      unpack("", 8, 84)
      unpack("", 26, 81)
      return result
    }

    /**
     * Because of the do-while, the first char is accessed before any size check, so an empty piece
     * would throw. The result is interned.
     */
    private fun unmask(piece: String, key: Int): String {
      val chars = piece.toCharArray()
      var index = 0
      do {
        // The mask cycles with period 7, so chars 0, 7 and 14 all use the same mask. Each mask is
        // combined with the per-chunk key.
        val mask = when (index % 7) { 0 -> 127; 1 -> 104; 2 -> 40; 3 -> 110; 4 -> 58; 5 -> 50; else -> 91 }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    /**
     * The result depends only on the three arguments and the fixed tables, so two threads racing
     * on the same slot compute the same string. The cache write needs no lock.
     */
    private fun decode(slotKey: Int, maskKey: Int, seed: Long): String {
      val seedBits = seed.toInt()
      // Only the low 32 bits of seed take part, and the result is cut to 16 bits. The !! on the
      // next lookup fails if the slot is empty.
      val slot = (slotKey xor seedBits xor 0xffffb7fe.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }

      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded char selects the starting shift; 255 falls through to
      // else.
      val shift = when (chars[0].code and 0xff) {
        0 -> 67; 1 -> 10; 2 -> 195; 3 -> 119; 4 -> 63; 5 -> 136; 6 -> 115; 7 -> 146
        8 -> 33; 9 -> 186; 10 -> 118; 11 -> 47; 12 -> 196; 13 -> 153; 14 -> 85; 15 -> 93
        16 -> 66; 17 -> 71; 18 -> 101; 19 -> 13; 20 -> 8; 21 -> 182; 22 -> 211; 23 -> 70
        24 -> 110; 25 -> 83; 26 -> 197; 27 -> 215; 28 -> 218; 29 -> 235; 30 -> 251; 31 -> 222
        32 -> 201; 33 -> 128; 34 -> 212; 35 -> 22; 36 -> 99; 37 -> 192; 38 -> 139; 39 -> 61
        40 -> 73; 41 -> 45; 42 -> 252; 43 -> 174; 44 -> 163; 45 -> 216; 46 -> 138; 47 -> 244
        48 -> 145; 49 -> 54; 50 -> 1; 51 -> 89; 52 -> 20; 53 -> 38; 54 -> 224; 55 -> 106
        56 -> 23; 57 -> 24; 58 -> 170; 59 -> 203; 60 -> 102; 61 -> 168; 62 -> 254; 63 -> 237
        64 -> 59; 65 -> 80; 66 -> 26; 67 -> 0; 68 -> 77; 69 -> 185; 70 -> 82; 71 -> 241
        72 -> 46; 73 -> 36; 74 -> 51; 75 -> 124; 76 -> 111; 77 -> 6; 78 -> 179; 79 -> 76
        80 -> 95; 81 -> 149; 82 -> 134; 83 -> 157; 84 -> 242; 85 -> 86; 86 -> 121; 87 -> 142
        88 -> 117; 89 -> 17; 90 -> 109; 91 -> 162; 92 -> 44; 93 -> 120; 94 -> 122; 95 -> 39
        96 -> 103; 97 -> 97; 98 -> 193; 99 -> 52; 100 -> 164; 101 -> 250; 102 -> 104; 103 -> 107
        104 -> 243; 105 -> 155; 106 -> 206; 107 -> 184; 108 -> 225; 109 -> 226; 110 -> 169; 111 -> 135
        112 -> 217; 113 -> 150; 114 -> 34; 115 -> 245; 116 -> 65; 117 -> 173; 118 -> 209; 119 -> 167
        120 -> 161; 121 -> 125; 122 -> 127; 123 -> 219; 124 -> 31; 125 -> 141; 126 -> 213; 127 -> 64
        128 -> 230; 129 -> 239; 130 -> 18; 131 -> 158; 132 -> 27; 133 -> 236; 134 -> 16; 135 -> 49
        136 -> 62; 137 -> 231; 138 -> 131; 139 -> 100; 140 -> 98; 141 -> 188; 142 -> 200; 143 -> 147
        144 -> 132; 145 -> 9; 146 -> 148; 147 -> 105; 148 -> 7; 149 -> 30; 150 -> 116; 151 -> 11
        152 -> 40; 153 -> 32; 154 -> 233; 155 -> 214; 156 -> 246; 157 -> 238; 158 -> 5; 159 -> 178
        160 -> 21; 161 -> 35; 162 -> 137; 163 -> 19; 164 -> 42; 165 -> 205; 166 -> 234; 167 -> 29
        168 -> 144; 169 -> 154; 170 -> 55; 171 -> 53; 172 -> 28; 173 -> 113; 174 -> 175; 175 -> 126
        176 -> 199; 177 -> 75; 178 -> 191; 179 -> 130; 180 -> 94; 181 -> 58; 182 -> 165; 183 -> 194
        184 -> 87; 185 -> 210; 186 -> 151; 187 -> 227; 188 -> 223; 189 -> 220; 190 -> 2; 191 -> 57
        192 -> 4; 193 -> 247; 194 -> 129; 195 -> 90; 196 -> 68; 197 -> 43; 198 -> 81; 199 -> 56
        200 -> 60; 201 -> 187; 202 -> 3; 203 -> 143; 204 -> 152; 205 -> 240; 206 -> 172; 207 -> 140
        208 -> 84; 209 -> 108; 210 -> 88; 211 -> 123; 212 -> 190; 213 -> 156; 214 -> 176; 215 -> 180
        216 -> 208; 217 -> 249; 218 -> 69; 219 -> 198; 220 -> 255; 221 -> 79; 222 -> 159; 223 -> 25
        224 -> 183; 225 -> 72; 226 -> 14; 227 -> 74; 228 -> 96; 229 -> 229; 230 -> 91; 231 -> 248
        232 -> 37; 233 -> 50; 234 -> 253; 235 -> 92; 236 -> 207; 237 -> 202; 238 -> 189; 239 -> 48
        240 -> 114; 241 -> 12; 242 -> 133; 243 -> 78; 244 -> 181; 245 -> 204; 246 -> 171; 247 -> 232
        248 -> 166; 249 -> 112; 250 -> 15; 251 -> 160; 252 -> 228; 253 -> 177; 254 -> 221
        else -> 41
      }

      val mixed = maskKey xor seedBits
      // Subtraction wraps into 0..255. For example, a low byte of 10 with a shift of 20 gives -10,
      // which becomes 246.
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      // The odd lane uses the second byte of mixed, wrapped the same way as the even lane.
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256

      // Even and odd positions are decoded with two independent running keys.
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor even).toChar()
          // The key is rotated right by 3 within 8 bits and then xored with the decoded char. A
          // key of 1 rotates to 32, for example. Each char therefore depends on every earlier char
          // in its lane, so the chars must be decoded in order.
          even = (((even ushr 3) or (even shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[index].code) and 0xff
        }
      }

      // The string is interned and cached, so later calls with the same slot skip the work.
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }

  // Registered entries by client
  private val entries = ConcurrentHashMap<ClientId, WireEntry>()

  /**
   * entries is declared above this block, so it exists before either loop can touch it. Both loops
   * run on this registry's lifetime and stop when it terminates.
   */
  init {
    getLogger().debug {
      decode(635057777, -635048574, 138967326753166L) + autoExpire +
      decode(635057778, -635073005, 138967326753166L) + verbose +
      decode(635057779, 635069025, 138967326753166L) + timeout?.let { Formats.formatDuration(it) } +
      decode(635057780, 635067435, 138967326753166L) + interval?.let { Formats.formatDuration(it) } +
      decode(635057781, 635059394, 138967326753166L) + maxAgeMillis
    }

    lifetime.onTermination { getLogger().info(decode(704170234, 704176770, 126559097159496L)) }

    if (verbose) {
      // Fails early when no timeout is configured
      timeoutChecked
      // intervalChecked is read when the coroutine starts, as the default argument, not when the
      // registry is constructed.
      lifetime.launch(Dispatchers.IO) { runExpirationLoop(lifetime) }
    }

    if (autoExpire) {
      // The size check runs without regard to timeout, so it works even when idle expiry is
      // disabled.
      lifetime.launch(Dispatchers.IO) { runStaleCheckLoop(lifetime) }
    }
  }

  /**
   * Computed on every read, with no backing field.
   */
  private val timeoutChecked: Duration
    get() = timeout ?: error(decode(-1494675148, 1494652730, 121025083123404L))

  /**
   * Converts the Kotlin duration from settings into java.time.Duration for delay and logging.
   */
  private val intervalChecked: Duration
    get() = interval ?: WireEntrySettings.getCheckInterval().getValue().toJavaDuration()

  private val maxAgeMillisChecked: Long
    get() = maxAgeMillis ?: WireEntrySettings.getMaxEntrySize().getValue().toLong()

  val size: Int
    get() = entries.size

  /**
   * Writes an info log on every call, so hot paths that use it will add log volume.
   */
  fun containsClient(clientId: ClientId): Boolean {
    val result = entries.containsKey(clientId)
    getLogger().info(decode(970485033, -970461387, 39504138722014L) + clientId.value +
                     decode(970485034, 970468538, 39504138722014L) + result)
    return result
  }

  /**
   * Throws IllegalStateException when no entry is registered, instead of returning null.
   */
  fun requireEntry(clientId: ClientId): WireEntry {
    val entry = entry(clientId)

    return entry ?: error(decode(2032410967, 2032417702, 14248669058725L) + clientId.value +
                          decode(2032410966, -2032425994, 14248669058725L))
  }

  /**
   * A single map read. A null result is logged and returned as is.
   */
  fun entry(clientId: ClientId): WireEntry? {
    val entry = entries[clientId]
    getLogger().info(decode(1631801649, 1631812027, 52349724583617L) + clientId.value +
                     decode(1631801648, -1631797117, 52349724583617L) + entry)
    return entry
  }

  /**
   * Returns a new list. ConcurrentHashMap iteration does not throw if the map changes during
   * filtering.
   */
  fun entries(predicate: (ClientId, WireEntry) -> Boolean): List<WireEntry> {
    return entries.filter { predicate(it.key, it.value) }.mapNotNull { it.value }
  }

  /**
   * Returns null in two cases: when no entry exists, and when the entry's state has no
   * clientState. Each case is logged separately.
   */
  fun entryState(clientId: ClientId): ClientInfo? {
    getLogger().info(decode(357550643, 357553512, 94660721671644L) + clientId.value)

    val entry = entry(clientId)
    if (entry == null) {
      getLogger().info(decode(357550640, -357541383, 94660721671644L) + clientId.value +
                       decode(357550641, -357556797, 94660721671644L))
      return null
    }

    val state = entry.stateHolder.state.clientState
    if (state == null) {
      getLogger().info(decode(357550646, -357559836, 94660721671644L) + entry.stateHolder.state.name)
      return null
    }

    getLogger().info(decode(357550647, -357555162, 94660721671644L) + clientId.value)
    return state
  }

  /**
   * Returns or creates an entry for the given clientId.
   * If an entry doesn't exist, it will be created using the provided creator function.
   *
   * @param clientId The ClientId to look up or create an entry for
   * @param creator Function that creates a WireEntry if one doesn't exist
   * @return The existing or newly created WireEntry
   */
  fun getOrCreateEntry(clientId: ClientId, creator: () -> WireEntry): WireEntry {
    // The lookup and the later put are not atomic. If another caller registers the same client in
    // between, putEntry throws because the slot is already taken.
    val existing = entry(clientId)

    if (existing != null) {
      return existing
    }

    // creator runs only when no entry was found. Its result is registered before it is returned.
    return creator().also { putEntry(clientId, it) }
  }

  /**
   * A snapshot copy; later map changes do not affect it.
   */
  fun getAllEntries() = entries.values.toList()

  // Registers the entry for as long as its session lifetime is alive
  fun putEntry(clientId: ClientId, wireEntry: WireEntry) {
    val stateHolderName = wireEntry.stateHolder.state.displayName

    getLogger().info(decode(1081601634, 1081590145, 139701319653765L) + stateHolderName +
                     decode(1081601633, -1081599800, 139701319653765L) + clientId.value +
                     decode(1081601632, -1081587963, 139701319653765L))

    // The open block runs only while the session lifetime is alive. The close block then runs when
    // that lifetime terminates, tying map membership to the session.
    wireEntry.stateHolder.session.lifetime.bracketIfAlive(
      {
        // putIfAbsent never replaces an existing entry. A second registration for the same client
        // throws out of putEntry and leaves the first entry in place.
        val previous = entries.putIfAbsent(clientId, wireEntry)
        if (previous != null) {
          throw IllegalStateException(decode(777702171, 777714469, 42085606849704L) + clientId.value +
                                      decode(777702168, 777704089, 42085606849704L) + previous.stateHolder.state.displayName +
                                      decode(777702169, 777697529, 42085606849704L))
        }
      },
      {
        // The two-argument remove deletes only if the client still maps to this exact entry. A
        // newer entry registered for the same client after disposal survives when the old session
        // ends.
        entries.remove(clientId, wireEntry)
        getLogger().info(decode(651424039, 651422678, 51822423983829L) + clientId.value +
                         decode(651424123, -651418755, 51822423983829L))
      }
    )

    // This log is written even when the lifetime was already dead and nothing was registered.
    getLogger().info(decode(1081601639, -1081580218, 139701319653765L) + stateHolderName +
                     decode(1081601638, 1081604377, 139701319653765L) + clientId.value +
                     decode(1081601637, -1081583773, 139701319653765L))
  }

  /**
   * Fails through requireEntry when the client is unknown, unlike expireClient, which returns
   * quietly.
   */
  fun removeClient(id: ClientId) {
    getLogger().info(decode(-634085604, -634064742, 65589079648509L) + id.value)
    val entry = requireEntry(id)

    disposeEntry(entry)
  }

  /**
   * The key comes from the entry's own state rather than from the caller. removed is null if the
   * entry was already gone and is passed to dropEntry as is.
   */
  private fun disposeEntry(entry: WireEntry) {
    val stateHolder = entry.stateHolder

    // Removal is synchronous, so lookups and size reflect it before the EDT part runs.
    val removed = entries.remove(stateHolder.state.clientId)

    getLogger().info(decode(959510973, -959506226, 87805351906915L) + stateHolder.state.displayName +
                     decode(959510972, -959505442, 87805351906915L) + entry.stateHolder.state.clientId.value)

    // Disposal continues asynchronously on the EDT
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      dropEntry(stateHolder, removed)
    }
  }

  /**
   * An unknown client is logged and ignored.
   */
  fun expireClient(clientId: ClientId) {
    getLogger().info(decode(348292625, -348306053, 111844895044044L) + clientId.value)

    val entry = entry(clientId)
    getLogger().info(decode(348292670, 348298447, 111844895044044L) + clientId.value +
                     decode(348292630, 348317116, 111844895044044L) + (entry != null))

    if (entry == null) return

    disposeEntry(entry)
  }

  /**
   * Does not remove anything. It only refreshes lastUpdated through updateTimestamp, which
   * restarts the idle timeout for an existing entry.
   */
  fun dropClient(clientId: ClientId) {
    getLogger().info(decode(1268929840, 1268929891, 58887027679979L) + clientId.value +
                     decode(1268929843, 1268912870, 58887027679979L))

    val entry = entry(clientId)

    if (entry == null) {
      getLogger().info(decode(1268929817, 1268928488, 58887027679979L) + clientId.value +
                       decode(1268929842, 1268916853, 58887027679979L))
      return
    }

    updateTimestamp(entry)
  }

  /**
   * Updates the last updated timestamp of the given entry.
   */
  fun updateTimestamp(wireEntry: WireEntry) {
    // The timestamp comes from a reflectively resolved method
    val args = c.d()
    val method = c.d(2826049441675584035L, 4131662931698L)
    val time = try {
      // The method is invoked statically, with a null receiver, and its result is treated as epoch
      // milliseconds.
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflective wrapper so callers see the original exception.
      throw e.targetException
    }
    val stateHolderName = wireEntry.stateHolder.state.displayName
    // Uses the system default zone for the log text only. The stored value stays in raw
    // milliseconds.
    val formatTime = dateFormatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(time))

    getLogger().info(decode(95588645, 95604690, 4131662931698L) + stateHolderName +
                     decode(95588646, -95607918, 4131662931698L) + formatTime +
                     decode(95588647, -95586717, 4131662931698L) + time)

    // isEntryExpired measures from this value, and checkEntryStale skips entries where it is null.
    wireEntry.lastUpdated = time
  }

  // Disposes the entry once its idle timeout has elapsed
  private fun releaseEntry(wireEntry: WireEntry) {
    val stateHolderName = wireEntry.stateHolder.state.displayName

    getLogger().debug {
      decode(2082034444, 2082027239, 6663707223262L) + stateHolderName + decode(2082034445, 2082019515, 6663707223262L)
    }

    if (!isEntryExpired(wireEntry)) {
      getLogger().debug {
        decode(2082034446, -2082027149, 6663707223262L) + stateHolderName + decode(2082034447, 2082022436, 6663707223262L)
      }
      return
    }

    // timeoutChecked cannot throw here because isEntryExpired returns true only when timeout is
    // set.
    getLogger().info(decode(2082034446, -2082027149, 6663707223262L) + stateHolderName +
                     decode(2082034448, 2082029313, 6663707223262L) + Formats.formatDuration(timeoutChecked) +
                     decode(2082034449, 2082036799, 6663707223262L))

    disposeEntry(wireEntry)
  }

  // Disposes the entry once its data size exceeds the configured maximum
  private fun checkEntryStale(wireEntry: WireEntry) {
    val stateHolderName = wireEntry.stateHolder.state.displayName

    getLogger().debug {
      decode(-435568598, 435575383, 29193328293882L) + stateHolderName + decode(-435568586, -435575995, 29193328293882L)
    }

    if (wireEntry.lastUpdated == null) {
      getLogger().debug {
        decode(-435568598, 435575383, 29193328293882L) + stateHolderName + decode(-435568585, -435572801, 29193328293882L)
      }
      return
    }

    val dataSize = wireEntry.stateHolder.state.dataSize
    // A size equal to the limit passes; only a strictly larger size leads to disposal.
    if (dataSize <= maxAgeMillisChecked) {
      getLogger().debug {
        decode(-435568598, 435575383, 29193328293882L) + stateHolderName +
        decode(-435568592, 435552603, 29193328293882L) + formatBytes(dataSize) +
        decode(-435568591, 435571265, 29193328293882L) + formatBytes(maxAgeMillisChecked)
      }
      return
    }

    getLogger().info(decode(-435568598, 435575383, 29193328293882L) + stateHolderName +
                     decode(-435568590, -435558085, 29193328293882L) + formatBytes(dataSize) +
                     decode(-435568589, 435559645, 29193328293882L) + formatBytes(maxAgeMillisChecked))

    disposeEntry(wireEntry)
  }

  /**
   * Iterates the live values view. disposeEntry removes entries during the iteration, which
   * ConcurrentHashMap allows.
   */
  fun expire() {
    getLogger().debug { decode(1053893505, -1053890907, 118363949798471L) + entries.size }

    entries.values.forEach { releaseEntry(it) }
  }

  /**
   * Same iteration pattern as expire(), applied to the size check.
   */
  private fun checkAllStale() {
    getLogger().debug { decode(1093327138, -1093322534, 51779032411878L) + entries.size }

    entries.values.forEach { checkEntryStale(it) }
  }

  /**
   * Clears the timestamp of the entry registered for the given client ID, if any.
   *
   * @param id The client ID of the entry
   */
  fun terminateClient(id: ClientId) {
    // An unknown client is a no-op.
    val wireEntry = entry(id) ?: return
    clearTimestamp(wireEntry)
  }

  fun clearTimestamp(wireEntry: WireEntry) {
    getLogger().info(decode(1504086050, -1504112033, 113802244341746L) + wireEntry.stateHolder.state.displayName +
                     decode(1504086071, 1504096808, 113802244341746L))
    // A null timestamp makes isEntryExpired return false and checkEntryStale skip the entry. The
    // entry is exempt from both until updateTimestamp runs again.
    wireEntry.lastUpdated = null
  }

  @TestOnly
  fun isExpired(clientId: ClientId): Boolean {
    return checkExpired(clientId)
  }

  private fun checkExpired(id: ClientId): Boolean {
    val entry = requireEntry(id)

    return isEntryExpired(entry)
  }

  /**
   * Returns false when timeout is null, when lastUpdated is null, and when the deadline has not
   * been reached.
   */
  private fun isEntryExpired(wireEntry: WireEntry): Boolean {
    val stateHolderName = wireEntry.stateHolder.state.displayName

    getLogger().debug {
      decode(1807419910, -1807445893, 52950844358102L) + stateHolderName + decode(1807419924, 1807424708, 52950844358102L)
    }

    // Without an idle timeout nothing expires
    if (timeout == null) {
      getLogger().debug {
        decode(1807419910, -1807445893, 52950844358102L) + stateHolderName + decode(1807419925, 1807444116, 52950844358102L)
      }
      return false
    }

    val lastUpdated = wireEntry.lastUpdated
    if (lastUpdated == null) {
      getLogger().info(decode(1807419910, -1807445893, 52950844358102L) + stateHolderName +
                       decode(1807419926, 1807437832, 52950844358102L))
      return false
    }

    // For example, lastUpdated 1,000,000 with a 5-minute timeout (300,000 ms) gives expiresAt
    // 1,300,000.
    val expiresAt = lastUpdated + timeoutChecked.toMillis()

    val args = c.d()
    val method = c.d(-4892009703673284345L, 52950844358102L)
    val now = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    // When now equals expiresAt the entry already counts as expired.
    if (now < expiresAt) {
      // Integer division. With 125,000 ms left, this gives 125 seconds and 2 minutes; minutesLeft
      // is the total in minutes, not the remainder.
      val secondsLeft = (expiresAt - now) / 1000
      val minutesLeft = secondsLeft / 60
      getLogger().debug {
        decode(1807419910, -1807445893, 52950844358102L) + stateHolderName +
        decode(1807419927, -1807426332, 52950844358102L) + secondsLeft +
        decode(1807420008, 1807445729, 52950844358102L) + minutesLeft +
        decode(1807420009, -1807418155, 52950844358102L)
      }
      return false
    }

    getLogger().info(decode(1807419910, -1807445893, 52950844358102L) + stateHolderName +
                     decode(1807420010, 1807442180, 52950844358102L) + wireEntry)
    return true
  }

  /**
   * The default interval is evaluated at call time, inside the launched coroutine.
   */
  private suspend fun runExpirationLoop(lifetime: Lifetime, interval: Duration = intervalChecked) {
    repeatWhileAlive(lifetime, interval, decode(-1968417115, -1968411506, 37767615865112L)) { expire() }
  }

  private suspend fun runStaleCheckLoop(lifetime: Lifetime, interval: Duration = intervalChecked) {
    repeatWhileAlive(lifetime, interval, decode(1548905541, 1548887041, 7235471006719L)) { checkAllStale() }
  }

  // Runs the action periodically; failures are logged and do not stop the loop
  private suspend fun repeatWhileAlive(lifetime: Lifetime, interval: Duration, logPrefix: String, action: () -> Unit) {
    getLogger().info(decode(-2128238140, 2128245749, 53143758577279L) + logPrefix +
                     decode(-2128238137, -2128248745, 53143758577279L) + interval)

    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        action()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        getLogger().error(decode(-2128238138, 2128224417, 53143758577279L) + logPrefix +
                          decode(-2128238135, -2128229113, 53143758577279L) + e.message, e)
      }
      delay(interval)
    }
  }

  /**
   * Truncating division. For example, 3,000,000 bytes gives 2,929 KB and then 2 MB.
   */
  private fun toMegabytes(bytesSize: Long): Long {
    val kilobytes = bytesSize / 1024
    return kilobytes / 1024
  }

  /**
   * The text shows the exact byte count alongside the truncated megabytes.
   */
  private fun formatBytes(bytesSize: Long): String {
    val megabytes = toMegabytes(bytesSize)
    return bytesSize.toString() + decode(377516692, -377505514, 114585054987552L) + megabytes +
           decode(377516693, 377490049, 114585054987552L)
  }
}
