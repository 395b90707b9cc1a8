/*
 * Turns writes on a wrapped byte channel into queued copies that a daemon thread started in the
 * constructor sends in batches through one gathering write. Reads and close pass straight to the
 * wrapped channel. The caller side and the flush thread share the queue and a failure slot: once
 * the flush thread records a failure, its loop stops and every later write rethrows that same
 * Throwable. When the lifetime ends, a pooled task joins, interrupts and joins the flush thread
 * again. Log texts come from a packed string table in the companion, decoded on first use and then
 * cached.
 */
package com.intellij.platform.split.connection.io.channel

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.support.Named
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit
import tlschannel.NeedsWriteException

/**
 * Wraps a [ByteChannel] so that writers never block on it:
 * [write] queues the bytes and returns immediately, a background thread flushes them to the underlying channel.
 */
internal class BufferedChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val pollTimeout: Duration
) : Named, ByteChannel where T : ByteChannel, T : GatheringByteChannel {
  /**
   * Unbounded, so put in write never waits for space; each entry wraps its own array, not a caller
   * buffer.
   */
  private val pendingBuffers: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Set only by handleError; a non-null value ends the flush loop and makes write throw.
   */
  private val failure = AtomicReference<Throwable>()
  override val name: String = decrypt(-1216425, -1213825, -1242854) + channelName

  init {
    // Daemon, so it does not keep the JVM running; priority 10 is the highest Java thread
    // priority.
    val flushThread = thread(isDaemon = true, name = decrypt(-1216432, -1226717, -1242854) + channelName, priority = 10) {
      logger.debug(decrypt(-1547141424, -1547151768, -1547171959) + channelName + decrypt(-1547141409, 1547170992, -1547171959))
      try {
        while (failure.get() == null && !Thread.currentThread().isInterrupted) {
          logger.trace { "$name${decrypt(-1547141410, 1547144487, -1547171959)}" }
          // Waits at most one second; on timeout head is null and writeBatch just drains whatever
          // else is queued, returning early if nothing is there.
          val head = pendingBuffers.poll(1000, TimeUnit.MILLISECONDS)
          logger.trace { "$name${decrypt(-1547141411, -1547158837, -1547171959)}${pendingBuffers.size}" }

          // The pause after the first buffer lets further writes pile up so they leave in a single
          // gathering write; it also ends the thread through InterruptedException when
          // scheduleShutdown interrupts it.
          Thread.sleep(pollTimeout.toLong(DurationUnit.MILLISECONDS))
          writeBatch(head)

          // Keeps flushing buffers that arrived during the last write before going back to a
          // blocking poll.
          while (pendingBuffers.isNotEmpty() && failure.get() == null) {
            writeBatch()
          }
        }
      }
      catch (e: InterruptedException) {
        logger.debug { "$name${decrypt(-1547141412, 1547152432, -1547171959)}" }
      }
      catch (t: Throwable) {
        logger.error("$name${decrypt(-1547141413, 1547148814, -1547171959)}${t.message}", t)
      }
      logger.debug { "$name${decrypt(-1547141414, -1547159715, -1547171959)}" }
    }
    // Registers the shutdown only while the lifetime is still alive.
    lifetime.onTerminationIfAlive { scheduleShutdown(flushThread) }
  }

  override fun isOpen(): Boolean = channel.isOpen

  /**
   * Only the wrapped channel is closed; the flush thread keeps running, and its next batch write
   * on the closed channel goes through closeOnError.
   */
  override fun close() {
    if (logger.isTraceEnabled) {
      logger.trace("$name${decrypt(1368120352, 1368103263, 1368106344)}")
    }
    channel.close()
  }

  override fun read(dst: ByteBuffer): Int = channel.read(dst)

  /**
   * Returns the full remaining count at once, although the bytes reach the wrapped channel only
   * later. A closed channel or ended lifetime is checked before a recorded failure.
   */
  override fun write(src: ByteBuffer): Int {
    if (!isOpen() || lifetime.isNotAlive) {
      logger.trace { "$name${decrypt(-924693936, 924697255, -924699881)}${isOpen()}${decrypt(-924693933, -924694954, -924699881)}${lifetime.isAlive}" }
      throw ClosedChannelException()
    }
    failure.get()?.let {
      logger.trace { "$name${decrypt(-924693934, -924711147, -924699881)}" }
      throw it
    }
    val remaining = src.remaining()
    // An empty source queues nothing and reports zero bytes.
    if (remaining <= 0) return 0
    // The queue gets a wrapper around the array from copyRemaining, so the flush thread never
    // reads the caller's buffer.
    val buffer = src.copyRemaining()
    pendingBuffers.put(ByteBuffer.wrap(buffer))
    logger.trace { "$name${decrypt(-924693931, -924683018, -924699881)}$remaining${decrypt(-924693932, -924703382, -924699881)}" }
    return remaining
  }

  /**
   * Sends the polled head first, then everything drained after it, so the queue order is kept. For
   * example, head A with B and C queued gives the batch A, B, C.
   */
  private fun writeBatch(buffer: ByteBuffer? = null) {
    val pending = ArrayList<ByteBuffer>()
    if (buffer != null) {
      pending.add(buffer)
    }
    pendingBuffers.drainTo(pending)
    if (pending.isEmpty()) return

    try {
      // The array holds the same buffer objects as pending, so the positions that write advances
      // are seen by the hasRemaining check and by closeOnError.
      val buffers = pending.toTypedArray()
      logger.trace { "$name${decrypt(61232239, -61216307, 61222191)}${pending.sumOf { it.remaining() }}${decrypt(61232238, 61226907, 61222191)}" }
      // A gathering write may send only part of the batch, so it is repeated until no buffer has
      // bytes left.
      while (pending.any(ByteBuffer::hasRemaining)) {
        channel.write(buffers)
      }
    }
    catch (t: ClosedByInterruptException) {
      closeOnError(t, pending)
    }
    catch (t: InterruptedException) {
      closeOnError(t, pending)
    }
    catch (t: ClosedChannelException) {
      closeOnError(t, pending)
    }
    catch (t: NeedsWriteException) {
      closeOnError(t, pending)
    }
    catch (t: Throwable) {
      handleError(t)
      closeOnError(t, pending)
    }
  }

  /**
   * Logs the error, warns when some bytes of the batch were never sent, and closes the wrapped
   * channel only if it is still open, so repeated errors do not close it twice.
   */
  private fun closeOnError(
    t: Throwable,
    buffers: List<ByteBuffer>,
  ) {
    logger.warn("$name${decrypt(181895296, -181919968, 181926367)}", t)
    if (buffers.any { it.hasRemaining() }) {
      logger.warn("$name${decrypt(181895299, -181895694, 181926367)}")
    }
    if (!isOpen()) {
      return
    }
    logger.info("$name${decrypt(181895298, -181913956, 181926367)}")
    close()
  }

  private fun handleError(t: Throwable) {
    // A null message counts as not ignored; the substring match ignores case.
    val isIgnored = t.message?.contains(decrypt(575400546, -575385254, 575378232), ignoreCase = true) ?: false
    // Ignored errors are only logged, so the flush loop and later writes carry on.
    if (isIgnored) {
      logger.warn("$name${decrypt(575400547, -575378909, 575378232)}${isOpen()}")
      return
    } else {
      logger.warn("$name${decrypt(575400544, 575373965, 575378232)}", t)
    }
    failure.set(t)
  }

  /**
   * Runs on the application pool, so terminating the lifetime does not block for up to about a
   * second of joins.
   */
  private fun scheduleShutdown(flushThread: Thread) {
    logger.trace { "$name${decrypt(1060767827, 1060790670, 1060794637)}" }
    AppExecutorUtil.getAppExecutorService()
      .execute {
        // Fetched before the try so the catch block can still report a failure.
        val defaultErrorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
        try {
          // The first join gives the thread up to 500 ms to end by itself; the interrupt then
          // wakes it from poll or sleep, and the second join waits up to 500 ms more.
          flushThread.join(500)
          flushThread.interrupt()
          flushThread.join(500)
          if (flushThread.isAlive) {
            logger.warn("$name${decrypt(-1957579033, -1957574228, -1957572681)}")
          }
        }
        catch (e: Throwable) {
          defaultErrorLogger.error(decrypt(-1957579034, -1957571371, -1957572681) + "${e.javaClass.name} ${e.message}", e)
        }
      }
  }

  companion object {
    // Per-position masks applied when unpacking the encoded string table
    private val CHUNK_MASKS = intArrayOf(20, 124, 124, 113, 125, 64, 39)

    // Key shift selected by the first character of an encoded string
    private val FIRST_CHAR_SHIFTS = intArrayOf(
      191, 33, 187, 147, 179, 198, 14, 199, 201, 45,
      206, 13, 99, 3, 159, 1, 236, 94, 88, 80,
      210, 233, 15, 238, 75, 155, 9, 119, 120, 36,
      27, 148, 177, 26, 57, 48, 10, 251, 73, 250,
      173, 252, 111, 52, 254, 240, 63, 211, 121, 19,
      113, 194, 135, 54, 112, 151, 161, 37, 104, 178,
      83, 226, 55, 140, 17, 24, 65, 62, 7, 101,
      157, 59, 133, 160, 122, 241, 169, 18, 58, 50,
      103, 56, 123, 114, 12, 223, 214, 145, 215, 38,
      29, 49, 130, 5, 228, 108, 248, 106, 72, 136,
      144, 107, 188, 217, 222, 139, 35, 172, 227, 11,
      90, 97, 4, 117, 229, 168, 66, 32, 186, 28,
      196, 78, 60, 34, 239, 129, 174, 255, 234, 43,
      204, 225, 231, 76, 197, 208, 2, 209, 152, 175,
      31, 205, 247, 207, 89, 134, 244, 246, 47, 115,
      6, 253, 219, 166, 224, 96, 40, 42, 235, 220,
      23, 221, 146, 218, 118, 213, 71, 82, 69, 39,
      249, 68, 195, 202, 216, 153, 232, 64, 150, 46,
      44, 70, 0, 200, 184, 84, 192, 183, 125, 149,
      16, 41, 92, 86, 93, 189, 182, 141, 131, 67,
      53, 143, 25, 156, 22, 61, 79, 170, 171, 237,
      243, 162, 154, 128, 110, 102, 165, 98, 203, 95,
      8, 142, 245, 109, 74, 127, 176, 30, 185, 190,
      85, 81, 77, 132, 163, 87, 242, 193, 105, 51,
      116, 164, 91, 212, 180, 137, 21, 124, 138, 230,
      126, 20, 100, 167, 181, 158
    )

    /**
     * Both arrays have 32 slots: packed entries filled once at class load, and their decoded forms
     * cached lazily by index.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(32)
      val count = unpackStrings("", 8, 59, strings, 0)
      unpackStrings("", 55, 65, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(32)
    }

    // Splits a packed string into length-prefixed chunks (the first chunk's length is given) and unmasks each one
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
          index++
        }
        while (index < chars.size)
        target[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) return count
        length = packed[position].code
        position++
      }
    }

    private fun decrypt(id: Int, keyBits: Int, seed: Int): String {
      // The slot comes from the low 16 bits of id xor seed xor 0x794e; a cached result is returned
      // without decoding again.
      val index = (id xor seed xor 0x794e) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first stored char selects a shift that is subtracted from both
      // starting keys.
      val shift = FIRST_CHAR_SHIFTS[chars[0].code and 0xff]
      val mixed = keyBits xor seed
      // Even positions start from the low byte of keyBits xor seed and odd positions from the next
      // byte, wrapped into 0..255. For example, a byte of 5 with a shift of 10 gives -5, which
      // becomes 251.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Each key is rotated right by three bits within one byte and then mixed with the char
          // just decoded, so every char depends on all earlier chars at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decryptedStrings[index] = decoded
      return decoded
    }
  }
}
