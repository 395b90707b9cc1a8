/*
 * Routes CEF browser queries that reach the backend to registered CefMessageRouterHandler
 * instances and turns each handler's asynchronous answer into an RdCefQueryResponse. handleQuery
 * offers a query to the handlers in list order, and the first one that accepts it gets a
 * CompletableCefQueryCallback. That callback stays in pendingQueries until it completes, is
 * cancelled or fails. removeHandler and cancelPending cancel callbacks still held there, so all
 * three methods synchronize on pendingQueries. Messages come from a companion string table that is
 * unpacked once when the class loads and decoded one entry at a time on demand.
 */
package com.jetbrains.rdserver.cef

import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler

@Suppress("unused")
class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) : CefMessageRouter(config) {

  /**
   * Shared by every router instance, so each table entry is unpacked and decoded at most once per
   * class load.
   */
  companion object {

    /**
     * Filled by the init block with up to 18 entries. decryptString reads from it by index.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache parallel to encryptedStrings. A null slot means that entry has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the length-prefixed string table in two sections, each with its own xor key.
    init {
      // Holds 18 slots. stringCount grows by one per chunk, so a table with more chunks would
      // throw ArrayIndexOutOfBoundsException.
      val strings = arrayOfNulls<String?>(18)
      var stringCount = 0
      var source = ""
      var sourceLength = source.length
      // Length of the first chunk of the first section. The length of each later chunk is read
      // from the character just before it.
      var chunkLength = '\u0007'
      var offset = -1
      var keyBase = 45
      var firstSection = true
      while (true) {
        // Steps past the length character. Because offset starts at -1, the first chunk begins at
        // index 0.
        offset++
        val charArray = source.substring(offset, offset + chunkLength.code).toCharArray()
        var i = 0
        do {
          // The mask repeats every 7 positions and is combined with the section's keyBase, so
          // equal characters at different positions are changed differently.
          val mask = when (i % 7) {
            0 -> 59
            1 -> 24
            2 -> 9
            3 -> 64
            4 -> 79
            5 -> 91
            else -> 79
          }
          charArray[i] = (charArray[i].code xor (keyBase xor mask)).toChar()
          i++
        } while (i < charArray.size)
        strings[stringCount++] = String(charArray).intern()
        offset += chunkLength.code
        // If source text remains, the character at offset gives the next chunk's length, and the
        // loop reads that chunk.
        if (offset < sourceLength) {
          chunkLength = source[offset]
          continue
        }
        // The loop ends after the second section is used up. Otherwise it switches to the second
        // section, with its own first-chunk length and key base.
        if (!firstSection) break
        firstSection = false
        source = ""
        sourceLength = source.length
        chunkLength = '\u0011'
        offset = -1
        keyBase = 53
      }
      encryptedStrings = strings
      // Every cache slot starts empty and is filled lazily by decryptString.
      decryptedStrings = arrayOfNulls(18)
    }

    // Decodes the table entry selected by indexKey and key once and caches it.
    private fun decryptString(indexKey: Int, seed: Int, key: Int): String {
      // The three arguments must combine to a value from 0 to 17. Any other value indexes past the
      // arrays and throws.
      val cacheIndex = (indexKey xor key xor 0x1e0c) and 0xffff

      if (decryptedStrings[cacheIndex] == null) {
        val encodedCharArray = encryptedStrings[cacheIndex]!!.toCharArray()
        // The low byte of the first stored character picks a subtrahend from a fixed 256-way
        // substitution. The else branch covers 0xff.
        val subtractValue = when (encodedCharArray[0].code and 0xff) {
          0x0 -> 0xcd
          0x1 -> 0xd7
          0x2 -> 0x27
          0x3 -> 0x5
          0x4 -> 0xbb
          0x5 -> 0x1b
          0x6 -> 0xc9
          0x7 -> 0x6
          0x8 -> 0x83
          0x9 -> 0x68
          0xa -> 0x66
          0xb -> 0x2e
          0xc -> 0xbd
          0xd -> 0xe
          0xe -> 0x4b
          0xf -> 0xac
          0x10 -> 0xcc
          0x11 -> 0x94
          0x12 -> 0xd
          0x13 -> 0x55
          0x14 -> 0x7b
          0x15 -> 0xa4
          0x16 -> 0x1f
          0x17 -> 0x8
          0x18 -> 0x60
          0x19 -> 0x85
          0x1a -> 0x1d
          0x1b -> 0xe5
          0x1c -> 0x2d
          0x1d -> 0x5a
          0x1e -> 0x33
          0x1f -> 0xed
          0x20 -> 0x6a
          0x21 -> 0x8f
          0x22 -> 0xe3
          0x23 -> 0x73
          0x24 -> 0xe7
          0x25 -> 0xee
          0x26 -> 0xe8
          0x27 -> 0x87
          0x28 -> 0x28
          0x29 -> 0xd8
          0x2a -> 0x51
          0x2b -> 0x1c
          0x2c -> 0xa7
          0x2d -> 0x13
          0x2e -> 0x44
          0x2f -> 0x26
          0x30 -> 0x5b
          0x31 -> 0xf7
          0x32 -> 0x52
          0x33 -> 0xda
          0x34 -> 0x20
          0x35 -> 0x43
          0x36 -> 0x30
          0x37 -> 0x18
          0x38 -> 0xbe
          0x39 -> 0x7e
          0x3a -> 0x5d
          0x3b -> 0xba
          0x3c -> 0xf0
          0x3d -> 0x19
          0x3e -> 0xb3
          0x3f -> 0x81
          0x40 -> 0x7d
          0x41 -> 0xd6
          0x42 -> 0x58
          0x43 -> 0xe6
          0x44 -> 0xa8
          0x45 -> 0xf6
          0x46 -> 0x37
          0x47 -> 0x6e
          0x48 -> 0x64
          0x49 -> 0x11
          0x4a -> 0xbf
          0x4b -> 0xe4
          0x4c -> 0x3f
          0x4d -> 0x3a
          0x4e -> 0xd3
          0x4f -> 0xde
          0x50 -> 0xf
          0x51 -> 0x82
          0x52 -> 0x65
          0x53 -> 0x98
          0x54 -> 0x12
          0x55 -> 0x86
          0x56 -> 0xfb
          0x57 -> 0xf8
          0x58 -> 0x8a
          0x59 -> 0x25
          0x5a -> 0x3d
          0x5b -> 0xf4
          0x5c -> 0x57
          0x5d -> 0xf1
          0x5e -> 0x15
          0x5f -> 0xf5
          0x60 -> 0x53
          0x61 -> 0x1
          0x62 -> 0x3c
          0x63 -> 0x2a
          0x64 -> 0x77
          0x65 -> 0xfa
          0x66 -> 0x24
          0x67 -> 0xb2
          0x68 -> 0xab
          0x69 -> 0xfd
          0x6a -> 0x9d
          0x6b -> 0x6c
          0x6c -> 0xb1
          0x6d -> 0x4
          0x6e -> 0xb6
          0x6f -> 0x8d
          0x70 -> 0xd0
          0x71 -> 0xce
          0x72 -> 0x22
          0x73 -> 0x9e
          0x74 -> 0xe1
          0x75 -> 0xad
          0x76 -> 0xa2
          0x77 -> 0x63
          0x78 -> 0x3
          0x79 -> 0x0
          0x7a -> 0x6d
          0x7b -> 0x29
          0x7c -> 0xd4
          0x7d -> 0x4e
          0x7e -> 0x47
          0x7f -> 0x45
          0x80 -> 0x17
          0x81 -> 0x8c
          0x82 -> 0x99
          0x83 -> 0x2c
          0x84 -> 0xaf
          0x85 -> 0x9c
          0x86 -> 0x9
          0x87 -> 0x5f
          0x88 -> 0xdf
          0x89 -> 0x4a
          0x8a -> 0x6b
          0x8b -> 0xe9
          0x8c -> 0xec
          0x8d -> 0xa1
          0x8e -> 0x4d
          0x8f -> 0xef
          0x90 -> 0x50
          0x91 -> 0x32
          0x92 -> 0xca
          0x93 -> 0x9f
          0x94 -> 0x4c
          0x95 -> 0xae
          0x96 -> 0x91
          0x97 -> 0x76
          0x98 -> 0x96
          0x99 -> 0x9b
          0x9a -> 0x71
          0x9b -> 0xdd
          0x9c -> 0xe0
          0x9d -> 0x16
          0x9e -> 0x6f
          0x9f -> 0xd5
          0xa0 -> 0xe2
          0xa1 -> 0xa9
          0xa2 -> 0x75
          0xa3 -> 0xcf
          0xa4 -> 0x97
          0xa5 -> 0xa0
          0xa6 -> 0xfc
          0xa7 -> 0x4f
          0xa8 -> 0xa6
          0xa9 -> 0xfe
          0xaa -> 0xd2
          0xab -> 0xea
          0xac -> 0xc5
          0xad -> 0x2
          0xae -> 0xeb
          0xaf -> 0x72
          0xb0 -> 0x69
          0xb1 -> 0x61
          0xb2 -> 0x23
          0xb3 -> 0x7f
          0xb4 -> 0xc8
          0xb5 -> 0x31
          0xb6 -> 0xff
          0xb7 -> 0x59
          0xb8 -> 0x67
          0xb9 -> 0x7c
          0xba -> 0x80
          0xbb -> 0x78
          0xbc -> 0x54
          0xbd -> 0xb4
          0xbe -> 0xc7
          0xbf -> 0xcb
          0xc0 -> 0x21
          0xc1 -> 0xbc
          0xc2 -> 0xc4
          0xc3 -> 0xb9
          0xc4 -> 0xf9
          0xc5 -> 0x39
          0xc6 -> 0xb5
          0xc7 -> 0x95
          0xc8 -> 0xc0
          0xc9 -> 0x62
          0xca -> 0x56
          0xcb -> 0xc3
          0xcc -> 0x3b
          0xcd -> 0x41
          0xce -> 0xb7
          0xcf -> 0x35
          0xd0 -> 0xb8
          0xd1 -> 0xf2
          0xd2 -> 0x74
          0xd3 -> 0x38
          0xd4 -> 0x93
          0xd5 -> 0x90
          0xd6 -> 0xb
          0xd7 -> 0xc2
          0xd8 -> 0x84
          0xd9 -> 0xc6
          0xda -> 0x70
          0xdb -> 0x34
          0xdc -> 0x49
          0xdd -> 0xc1
          0xde -> 0xa
          0xdf -> 0x36
          0xe0 -> 0xd1
          0xe1 -> 0x5c
          0xe2 -> 0xd9
          0xe3 -> 0x10
          0xe4 -> 0x7
          0xe5 -> 0x92
          0xe6 -> 0x79
          0xe7 -> 0x3e
          0xe8 -> 0x88
          0xe9 -> 0xa3
          0xea -> 0x2b
          0xeb -> 0x5e
          0xec -> 0x7a
          0xed -> 0xb0
          0xee -> 0xf3
          0xef -> 0xaa
          0xf0 -> 0x42
          0xf1 -> 0x48
          0xf2 -> 0x8b
          0xf3 -> 0x89
          0xf4 -> 0x46
          0xf5 -> 0xdc
          0xf6 -> 0x14
          0xf7 -> 0xdb
          0xf8 -> 0x1e
          0xf9 -> 0x1a
          0xfa -> 0xa5
          0xfb -> 0xc
          0xfc -> 0x2f
          0xfd -> 0x8e
          0xfe -> 0x40
          else -> 0x9a
        }
        // seed xor key supplies two key bytes, bits 0 to 7 and bits 8 to 15. The subtrahend is
        // taken from each, wrapping modulo 256. For example, 0x10 minus 0x20 gives -16, which
        // becomes 240.
        val mixedKey = seed xor key
        var lowerByte = (mixedKey and 0xff) - subtractValue
        if (lowerByte < 0) {
          lowerByte += 256
        }
        var upperByte = ((mixedKey and 0xffff) ushr 8) - subtractValue
        if (upperByte < 0) {
          upperByte += 256
        }
        // Even positions use the lower key byte and odd positions use the upper one. After each
        // character, its key byte is rotated right by 3 within 8 bits (0x01 becomes 0x20) and
        // xored with the decoded character. Each output therefore depends on all earlier
        // characters of the same parity.
        for (i in encodedCharArray.indices) {
          val currentChar = encodedCharArray[i]
          if (i % 2 == 0) {
            encodedCharArray[i] = (currentChar.code xor lowerByte).toChar()
            lowerByte = (((lowerByte ushr 3) or (lowerByte shl 5)) xor encodedCharArray[i].code) and 0xff
          } else {
            encodedCharArray[i] = (currentChar.code xor upperByte).toChar()
            upperByte = (((upperByte ushr 3) or (upperByte shl 5)) xor encodedCharArray[i].code) and 0xff
          }
        }
        // The decoded text replaces the empty cache slot, so later calls with the same index
        // return it without decoding again.
        decryptedStrings[cacheIndex] = String(encodedCharArray).intern()
      }

      return decryptedStrings[cacheIndex]!!
    }

  }

  /**
   * Iterating this copy-on-write list works on a snapshot. Handlers added or removed while
   * handleQuery is suspended do not disturb the loop in progress.
   */
  private val handlers: CopyOnWriteArrayList<CefMessageRouterHandler> =
    CopyOnWriteArrayList()

  /**
   * One handler can have several queries outstanding at once, so each handler maps to many
   * callbacks. All access is guarded by synchronized(pendingQueries).
   */
  private val pendingQueries: MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback> = MultiMap()

  override fun dispose() {
  }

  /**
   * When routingFlag is set, first = true puts the handler at the front so it is offered queries
   * before every existing handler. The method returns true in both branches.
   */
  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    if (BackendCefBrowser.routingFlag()) {
      if (first) handlers.add(0, handler)
      else handlers.add(handler)
    }
    return true
  }


  /**
   * The handler leaves the list whatever routingFlag is. Its outstanding callbacks are cancelled
   * only when the flag is set and the handler was actually in the list. The map entries themselves
   * are removed by handleQuery's finally block.
   */
  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    val routing = BackendCefBrowser.routingFlag()
    val removed = handlers.remove(handler)
    if (routing && removed) {
      synchronized(pendingQueries) {
        for (queryCallback in pendingQueries.get(handler)) {
          queryCallback.cancel(
            decryptString(1639606086, 1639591154, 1639610697)
          )
        }
      }
    }
    return removed
  }

  /**
   * A null browser or null handler acts as a wildcard, matching every browser or every handler.
   * When queryFlag is set, the loop exits before any callback is cancelled.
   */
  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    val t = BackendCefBrowser.queryFlag()
    synchronized(pendingQueries) {
      for ((key, value) in pendingQueries.entrySet()) {
        if (t) break
        // Skips map entries that belong to a different handler when a specific handler was given.
        if (handler != null && handler != key) continue
        for (queryCallback in value) {
          if (t) continue
          // Only callbacks created for the given browser are cancelled.
          if (browser != null && browser != queryCallback.browser) continue
          queryCallback.cancel(decryptString(-374128825, -374112739, -374136499))
        }
        if (t) break
      }
    }
  }

  /**
   * Offers the query to each handler in turn and suspends until the first handler that accepts it
   * completes the callback. A coroutine CancellationException is reported to the handler and
   * rethrown. OurCancellationException becomes a failure with code -1 and the exception message.
   */
  suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
    log(browser, query) {
      "${decryptString(251221163, -251229213, 251218604)}${query.persistent}" +
      "${decryptString(251221164, 251226269, 251218604)}${query.request}"
    }
    // The frame is converted once and passed to every handler that is tried.
    val frame = query.frame.fromModel()
    for (handler in handlers) {
      // A new callback is made for each handler, so a callback given to a handler that declines is
      // never recorded or awaited.
      val callback = CompletableCefQueryCallback(browser)
      if (handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, callback)) {
        log(browser, query) { "${decryptString(-1299257529, 1299266935, -1299252922)}$handler" }
        // Recorded before awaiting so that removeHandler and cancelPending can reach this callback
        // while the coroutine is suspended.
        synchronized(pendingQueries) {
          pendingQueries.putValue(handler, callback)
        }
        val result = try {
          callback.await()
        }
        catch (e: CancellationException) {
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) { decryptString(-1201862328, 1201842795, -1201858742) }
          throw e
        }
        catch (e: OurCancellationException) {
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) { "${decryptString(168115430, -168126807, 168108773)}${e.message}" }
          return RdCefQueryFailure(-1, e.message)
        }
        finally {
          // Runs on success, on either cancellation and on any other exception, so completed
          // callbacks never stay in pendingQueries.
          synchronized(pendingQueries) {
            pendingQueries.remove(handler, callback)
          }
        }
        log(browser, query) { "${decryptString(-465145143, 465166092, -465146667)}$result" }
        return result
      }
    }

    // Reached only when the handler list is empty or every handler returned false from onQuery.
    log(browser, query) { decryptString(-1351634330, -1351616869, -1351635845) }
    return RdCefQueryFailure(-1, null)
  }

  /**
   * Prefixes each line with the browser identifier and query id. messageProvider is called only
   * when the condition holds, so message text is built only for lines that are passed to
   * LOG.debug.
   */
  private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
    if (!BackendCefBrowser.routingFlag() || LOG.isDebugEnabled) {
      LOG.debug(
        "${decryptString(-1710201762, -1710206843, -1710196134)}${browser.identifier}" +
        "${decryptString(-1710201761, 1710221251, -1710196134)}${query.queryId}" +
        "${decryptString(-1710201764, 1710206684, -1710196134)}${messageProvider()}"
      )
    }
  }

}
