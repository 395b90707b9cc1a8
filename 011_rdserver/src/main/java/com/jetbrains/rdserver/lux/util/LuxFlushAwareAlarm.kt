/*
 * Watches a Lux component adapter and reacts when its collected draw operations sit unflushed for
 * too long. The companion object reads tuning flags once, using key strings rebuilt from packed
 * tables and cached by slot. Construction schedules a first inspection; each inspection
 * reschedules itself on the Alarm, forming a single repeating chain. Callers must invoke
 * notifyFlush after each flush so the elapsed-time check measures from the latest one. When the
 * check trips, the alarm gathers rendering diagnostics, can log them, can adjust RepaintManager,
 * window and root pane settings, and can force a flush.
 */
package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Alarm
import com.jetbrains.codeWithMe.model.MethodDispatch
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.awt.Window
import java.lang.reflect.InvocationTargetException
import java.time.Instant
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.collections.last
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.full.memberProperties
import kotlin.text.split
import kotlin.text.trimIndent

internal class LuxFlushAwareAlarm(private val adapter: LuxComponentAdapter) : Alarm(adapter.disposable) {
  companion object {
    private const val INIT_KEY = 53306985805763L

    // Per-position masks applied to every packed chunk of the string table
    private val CHUNK_MASKS = intArrayOf(1, 97, 77, 22, 76, 16, 74)

    // Substitution table selected by the first character of an encrypted entry
    private val SHIFT_TABLE = intArrayOf(
      213, 232, 113, 119, 30, 210, 184, 139, 17, 170,
      71, 183, 124, 93, 57, 249, 56, 203, 130, 116,
      211, 83, 205, 65, 40, 94, 53, 230, 2, 221,
      142, 16, 12, 21, 109, 75, 114, 254, 138, 31,
      245, 235, 194, 208, 78, 126, 85, 135, 81, 150,
      82, 98, 145, 198, 61, 54, 187, 51, 186, 6,
      201, 90, 163, 219, 72, 25, 123, 4, 239, 99,
      182, 197, 157, 20, 120, 44, 141, 79, 242, 50,
      202, 46, 155, 52, 251, 195, 108, 131, 140, 252,
      91, 148, 70, 255, 151, 171, 55, 33, 247, 147,
      64, 19, 127, 134, 253, 14, 11, 28, 156, 162,
      115, 7, 172, 121, 86, 84, 104, 169, 102, 175,
      173, 47, 154, 190, 103, 241, 248, 217, 62, 137,
      224, 152, 143, 129, 133, 23, 77, 67, 180, 181,
      136, 92, 95, 164, 207, 223, 167, 101, 244, 122,
      36, 128, 24, 161, 209, 74, 0, 5, 112, 45,
      59, 238, 199, 8, 80, 212, 27, 13, 100, 192,
      149, 60, 68, 227, 165, 58, 88, 240, 234, 3,
      225, 105, 168, 38, 1, 42, 132, 215, 63, 222,
      37, 118, 97, 204, 32, 22, 237, 107, 10, 185,
      146, 125, 39, 111, 178, 220, 193, 177, 233, 41,
      166, 218, 96, 9, 236, 191, 174, 160, 176, 246,
      73, 29, 43, 26, 228, 153, 206, 214, 196, 226,
      89, 250, 18, 188, 179, 189, 159, 200, 158, 48,
      231, 49, 69, 34, 110, 243, 117, 216, 66, 76,
      15, 35, 87, 229, 106, 144
    )

    /**
     * Companion initializers run top to bottom, so both tables must be filled before the decode
     * calls below use them.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(40)

    private val FLUSH_AWARE_ENABLED_KEY = decode(2146685365, -2146678848, INIT_KEY)
    private val FLUSH_AWARE_INFORM_KEY = decode(2146685364, 2146665011, INIT_KEY)
    private val FLUSH_AWARE_INTERVAL_KEY = decode(2146685363, -2146686141, INIT_KEY)
    private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = decode(2146685362, 2146687646, INIT_KEY)
    private val FLUSH_AWARE_FORCE_FLUSH_KEY = decode(2146685361, -2146688205, INIT_KEY)
    private val FLUSH_AWARE_AUTO_RECOVERY = decode(2146685360, -2146672189, INIT_KEY)

    // Builds the encrypted string table from its two packed blobs
    private fun unpackStrings(): Array<String?> {
      // Both blobs write into one 40-entry table; the second starts at the index the first
      // returns.
      val table = arrayOfNulls<String>(40)
      val count = unpackBlob("", 7, 23, table, 0)
      unpackBlob("", 25, 95, table, count)
      return table
    }

    // Each chunk after the first is preceded by a character holding its length
    private fun unpackBlob(blob: String, firstLength: Int, blobKey: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var chunkLength = firstLength
      var offset = 0
      while (true) {
        // Each chunk's characters are XORed with blobKey combined with a mask chosen by position
        // modulo 7, so position 8 uses mask index 1, which is 97.
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (blobKey xor CHUNK_MASKS[j % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        offset += chunkLength
        // The returned count is the next free table index.
        if (offset >= blob.length) return count
        chunkLength = blob[offset].code
        offset++
      }
    }

    private fun decode(id: Int, seed: Int, key: Long): String {
      // The 16-bit slot indexes both tables, so it has to fall below 40 and name a filled entry,
      // or the lookup below throws.
      val slot = (id xor key.toInt() xor 0x2654) and 0xffff
      // The first result for a slot is cached, so later calls with the same id return the interned
      // string without recomputing.
      decodedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key.toInt()
      // Both starting keys are a byte of seed XOR key minus the table shift, wrapped into 0..255;
      // for example a byte of 10 with shift 30 gives 10 - 30 + 256 = 236.
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // Even and odd positions keep separate running keys; each rotates its byte right by 3
          // and mixes in the character it just produced.
          even = ((even ushr 3 or (even shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = ((odd ushr 3 or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }

    // Calls a method that is resolved at runtime by its id
    private fun invokeDispatched(methodId: Long, key: Long, receiver: Any?, args: Array<out Any?>): Any? {
      val method = MethodDispatch.resolveMethod(methodId, key)
      return try {
        method.invoke(receiver, *args)
      } catch (e: InvocationTargetException) {
        // The reflective wrapper exception is unwrapped, so callers see the exception the target
        // method itself threw.
        throw e.targetException
      }
    }

    private fun readConfig(key: String): String? =
      invokeDispatched(-703506201916171310L, INIT_KEY, null, MethodDispatch.packArguments(key)) as String?

    private fun readFlag(key: String): Boolean {
      // A missing setting counts as enabled; any value other than "true", ignoring case, counts as
      // disabled.
      val raw = readConfig(key) ?: return true
      return raw.toBoolean()
    }

    private fun readInt(key: String, default: Int): Int {
      val raw = readConfig(key) ?: return default
      // Missing or non-numeric values fall back to the default, so "abc" for the interval yields
      // 100.
      return raw.toIntOrNull() ?: default
    }

    /**
     * These settings are read once, when the companion object initializes, and shared by every
     * instance.
     */
    private val flushAwareEnabled = readFlag(decode(2146664460 + 20864, -2146664460 - 11132, INIT_KEY))
    private val flushAwareInformEnabled = readFlag(decode(2146664460 + 20863, 2146664460 + 17203, INIT_KEY))
    private val flushAwareIntervalMs = readInt(decode(2146664460 + 20862, -2146664460 - 9195, INIT_KEY), 100)
    private val flushAwareFirstFlushDelayMs = readInt(decode(2146664460 + 20861, -2146664460 - 9193, INIT_KEY), 2000)
    private val flushAwareForceFlush = readFlag(decode(2146664460 + 20860, -2146664460 - 15090, INIT_KEY))
    private val flushAwareAutoRecovery = readFlag(decode(2146664460 + 20907, 2146664460 + 810, INIT_KEY))

    private val logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)
  }

  /**
   * Starts at construction, so the first inspection measures the gap from creation when no flush
   * has been reported yet.
   */
  private var lastFlushTime = Instant.now()

  init {
    // Without this first request the chain never starts, and the instance stays idle until
    // disposal.
    if (utilFlags() != null && flushAwareEnabled) {
      schedule(flushAwareFirstFlushDelayMs)
    }
  }

  /**
   * Only writes the timestamp; the next scheduled inspection compares against it.
   */
  fun notifyFlush() {
    lastFlushTime = Instant.now()
  }

  @Suppress("UNCHECKED_CAST")
  private fun inspect() {
    val key = 32084699103756L
    utilFlags()
    val t = Instant.now()
    // Milliseconds since the last reported flush or since construction.
    val diff = t.toEpochMilli() - lastFlushTime.toEpochMilli()
    val collected = adapter.drawOperationsCollected()

    // All three must hold: for example, with the default 100 ms interval, 3 pending operations and
    // a last flush 250 ms ago, the block runs, but a flush 50 ms ago skips it.
    if (adapter.isBound() && collected > 0 && diff > flushAwareIntervalMs) {
      // These assertions and casts throw when the adapter has no window, the window is not a
      // RootPaneContainer, or the property is absent.
      val window: Window = adapter.window!!
      val rootpane = (window as RootPaneContainer).rootPane
      val repaintManager = RepaintManager.currentManager(window)!!
      // Reads a RepaintManager property by reflection and derives a string from the runtime class
      // name of its value.
      val db = ((repaintManager::class.memberProperties.find { it.name == decode(1293398760 + 12658, 1293398760 + 7840, key) }!! as KProperty1<Any, *>).also { it.isAccessible = true }.get(repaintManager)!!)::class.java.name.split("").last()
      val bufferStrategy = window.bufferStrategy
      val vsyncRequested = SwingUtilities3.isVsyncRequested(window)
      // A safe call and cast leave this null when the root pane is null or the property is missing
      // or not Boolean; null never triggers the root pane change below.
      val doubleBuffered = rootpane?.let { pane -> (pane::class.memberProperties.find { it.name == decode(1293398760 + 12660, -1293398760 - -5226, key) } as KProperty1<Any, *>?)?.also { it.isAccessible = true }?.get(pane) as? Boolean }

      if (flushAwareInformEnabled) {
        val forceFlushNote = if (flushAwareForceFlush) decode(1293398760 + 12661, 1293398760 - 7864, key) else ""
        val recoveryMsg = decode(1293398760 + 12662, 1293398760 + 13463, key) + diff +
                          decode(1293398760 + 12663, -1293398760 - -7308, key) + collected +
                          decode(1293398760 + 12648, -1293398760 - 12315, key) + forceFlushNote +
                          decode(1293398760 + 12649, -1293398760 - 4837, key) + db +
                          decode(1293398760 + 12650, 1293398760 + 1355, key) + bufferStrategy +
                          decode(1293398760 + 12651, -1293398760 - 16399, key) + vsyncRequested +
                          decode(1293398760 + 12652, -1293398760 - -11751, key) + doubleBuffered +
                          decode(1293398760 + 12653, 1293398760 - 12691, key)
        // trimIndent strips common leading whitespace from the assembled multi-line text.
        logger.warn(recoveryMsg.trimIndent())
      }

      if (flushAwareAutoRecovery) {
        logger.info(decode(1293398760 + 12654, -1293398760 - -6246, key))
        logger.info(decode(1293398760 + 12655, 1293398760 - 12199, key))
        // Replacement happens only when the derived class-name string differs from the expected
        // decoded value.
        if (db != decode(1293398760 + 12640, 1293398760 - 7192, key)) {
          logger.info(decode(1293398760 + 12641, 1293398760 + 2082, key))
          // Two dispatched calls run on the loaded class's no-argument constructor, the first with
          // argument true and the second with none; the second call's result is stored into the
          // RepaintManager field.
          val declaredConstructor = Class.forName(decode(1293398760 + 12642, 1293398760 - 4126, key)).getDeclaredConstructor()
          invokeDispatched(-4555535167319280426L, key, declaredConstructor, MethodDispatch.packArguments(true))
          val instance = invokeDispatched(-4597547045169621679L, key, declaredConstructor, MethodDispatch.packArguments(*emptyArray<Any?>()))
          setField(repaintManager, decode(1293398760 + 12643, 1293398760 + 15153, key), instance)
        }
        logger.info(decode(1293398760 + 12644, 1293398760 + 556, key))
        if (bufferStrategy == null) {
          logger.info(decode(1293398760 + 12645, -1293398760 - -6031, key))
          // Two buffers are requested only when the window has no strategy yet.
          window.createBufferStrategy(2)
        }
        logger.info(decode(1293398760 + 12646, 1293398760 - 2676, key))
        if (!vsyncRequested) {
          logger.info(decode(1293398760 + 12647, 1293398760 + 15360, key))
          SwingUtilities3.setVsyncRequested(window, true)
        }
        logger.info(decode(1293398760 + 12632, -1293398760 - 16414, key))
        // Runs only for an explicit false; a null reading means the value was unknown and is left
        // as is.
        if (doubleBuffered == false) {
          logger.info(decode(1293398760 + 12633, -1293398760 - -856, key))
          setField(rootpane, decode(1293398760 + 12634, -1293398760 - -11422, key), true)
        }
      }

      // Flushing makes the adapter collect fresh draw operations, and the next check depends on
      // notifyFlush for an updated timestamp.
      if (flushAwareForceFlush) {
        adapter.flush()
      }
    }

    // Stops the chain after disposal; an exception thrown earlier in this method also skips the
    // reschedule, ending the chain.
    if (this.isDisposed) return

    schedule(flushAwareIntervalMs)
  }

  private fun schedule(delayMillis: Int) {
    // ModalityState.any() lets the request run while modal dialogs are open.
    addRequest(::inspect, delayMillis, ModalityState.any())
  }
}
