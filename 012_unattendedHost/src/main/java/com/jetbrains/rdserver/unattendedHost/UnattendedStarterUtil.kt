/*
 * Prepares and launches the unattended remote-development host. premain settles the new-UI choice
 * and switches on unattended mode; start applies settings, reads the port and listen address from
 * the command line, records restart arguments and starts the server inside a telemetry span. Most
 * text literals come from a string table: the init block fills encryptedStrings, and decrypt
 * decodes a slot on first use and caches the result in decryptedStrings. Outside methods are
 * called through invokeResolved by numeric id. premain sets needsToStoreNewUiInStart and start
 * reads it, so premain must run first for the UI choice to be saved.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ModelReflection
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.ports.FixedServerPort
import com.jetbrains.rdserver.ports.ServerPort
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CancellationException

object UnattendedStarterUtil {
  // Per-character masks used while unpacking the packed string table
  private val UNPACK_MASKS = intArrayOf(22, 50, 8, 51, 97, 42, 21)

  // Key offsets selected by the first character of an encrypted string
  private val DECRYPT_SHIFTS = intArrayOf(
    77, 8, 206, 99, 109, 253, 86, 13, 241, 147, 221, 150, 189, 218, 65, 195,
    252, 97, 228, 152, 1, 154, 0, 166, 23, 142, 68, 208, 196, 175, 216, 45,
    15, 76, 58, 213, 33, 173, 107, 185, 129, 94, 164, 158, 36, 254, 112, 128,
    217, 188, 156, 7, 110, 186, 245, 145, 82, 124, 67, 130, 108, 136, 27, 71,
    17, 227, 237, 123, 11, 59, 198, 139, 69, 4, 54, 132, 114, 40, 172, 122,
    141, 233, 120, 72, 115, 162, 44, 10, 165, 118, 53, 18, 138, 101, 42, 3,
    95, 111, 230, 174, 250, 121, 37, 25, 234, 177, 201, 64, 66, 137, 229, 89,
    55, 79, 62, 180, 75, 41, 193, 140, 9, 32, 85, 176, 102, 171, 249, 151,
    12, 251, 117, 74, 247, 126, 204, 178, 6, 43, 168, 161, 146, 194, 191, 14,
    255, 231, 35, 98, 226, 246, 47, 78, 184, 224, 160, 103, 96, 187, 153, 236,
    202, 57, 60, 135, 56, 88, 127, 163, 169, 84, 46, 21, 83, 29, 210, 167,
    197, 48, 181, 31, 225, 133, 144, 49, 155, 91, 211, 81, 5, 106, 192, 26,
    205, 242, 80, 219, 93, 215, 34, 157, 248, 148, 50, 183, 24, 116, 238, 207,
    30, 100, 125, 22, 200, 28, 223, 38, 244, 134, 182, 214, 61, 243, 87, 19,
    63, 232, 239, 159, 235, 2, 73, 105, 170, 70, 149, 52, 39, 16, 119, 131,
    203, 179, 51, 222, 220, 113, 199, 90, 212, 143, 92, 209, 104, 190, 240, 20)

  /**
   * Both tables have 32 slots, so any slot index above 31 from decrypt throws
   * ArrayIndexOutOfBoundsException.
   */
  private val encryptedStrings: Array<String?> = arrayOfNulls(32)
  private val decryptedStrings: Array<String?> = arrayOfNulls(32)

  init {
    // The second call starts at the slot the first call returned, so the two blobs fill
    // consecutive slots.
    val unpacked = unpackStrings("", 25, 13, 0)
    unpackStrings("", 4, 73, unpacked)
  }

  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java);

  // Splits a blob into length-prefixed segments and stores each unmasked segment; returns the next free slot
  private fun unpackStrings(blob: String, firstLength: Int, xorKey: Int, start: Int): Int {
    var index = start
    var segmentLength = firstLength
    // Starting at -1 makes the increment at the top of the loop land on 0 for the first segment,
    // and on later rounds step past the length character.
    var position = -1
    while (true) {
      position++
      val chars = blob.substring(position, position + segmentLength).toCharArray()
      for (j in chars.indices) {
        // The mask repeats every 7 characters; for example, with xorKey 13 and j = 0 it is 13 xor
        // 22 = 27.
        chars[j] = (chars[j].code xor (xorKey xor UNPACK_MASKS[j % 7])).toChar()
      }
      encryptedStrings[index++] = String(chars).intern()
      position += segmentLength
      if (position >= blob.length) {
        return index
      }
      // The character after a segment holds the next segment's length. For example, with
      // firstLength 3 and a blob of "abc", then a char of code 2, then "de", the first segment is
      // 0..2, position 3 gives length 2, and "de" is read from 4 and ends the loop at 6.
      segmentLength = blob[position].code
    }
  }

  private fun decrypt(id: Int, seed: Int, key: Int): String {
    // Only the low 16 bits of id xor key xor the constant form the slot index.
    val index = (id xor key xor 0xffff824e.toInt()) and 0xffff
    if (decryptedStrings[index] == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      // The shift is chosen by the first character while it is still encoded.
      val shift = DECRYPT_SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      // Each key is kept in 0..255; for example, a low byte of 10 with a shift of 77 gives -67,
      // which becomes 189.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key comes from the second byte of mixed, in the same way.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // This rotates the key right by 3 within 8 bits and then mixes in the just-decoded
          // character. For example, key 1 becomes 32 before the xor. Each position therefore
          // depends on every earlier decoded character of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The result is cached by slot, so later calls for the same slot return it whatever seed
      // they pass.
      decryptedStrings[index] = String(chars).intern()
    }
    return decryptedStrings[index]!!
  }

  // Calls a static method looked up through ModelReflection, rethrowing the invoked method's own failure
  private fun invokeResolved(methodId: Long, key: Long, vararg arguments: Any?): Any? {
    val packed = ModelReflection.packArguments(*arguments)
    val method = ModelReflection.findMethod(methodId, key)
    try {
      return method.invoke(null, *packed)
    }
    catch (e: InvocationTargetException) {
      // The invoked method's own exception is thrown instead of the reflection wrapper.
      throw e.targetException
    }
  }

  internal fun premain() {
    val key = 23138846983504L
    val experimentalUiValue = invokeResolved(5159901964338832674L, key,
                                             decrypt(-1858179390 - -22620, 1858179390 - 27167, key.toInt())) as String?
    val experimentalUiBoolean = with(UnattendedModeManagerImpl) { experimentalUiValue.toBooleanWithNumerics() }
    // A null value means no UI decision has been made and nothing is overridden.
    var currentUIisNew: Boolean? = experimentalUiBoolean
    if (experimentalUiBoolean != null) {
      logger.info(decrypt(-1858179390 - -22621, 1858179390 - 4696, key.toInt()) + experimentalUiBoolean +
                  decrypt(-1858179390 - -22618, 1858179390 - (-30801 and 0xFFFF), key.toInt()))
    }
    else {
      val uiFile = PathManager.getConfigDir().resolve(decrypt(-1858179390 - -22619, 1858179390 - 31087, key.toInt()))
      // A missing file in the config directory marks a first start, which defaults to the new UI.
      val firstStart = !Files.exists(uiFile)
      if (firstStart) {
        logger.info(decrypt(-1858179390 - -22617, -1858179390 - -(-32448 and 0xFFFF), key.toInt()));
        currentUIisNew = true
      }
    }
    // The override applies only when a decision exists and it differs from the current UI. It
    // lasts for this session, and the flag tells start to store it.
    if (currentUIisNew != null && currentUIisNew != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(currentUIisNew);
      needsToStoreNewUiInStart = true
    }
    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  private fun setupInitialConfiguration() {
    val key = 44851695568204L
    logger.info(decrypt(647879010 + 28066, -647879010 - 15828, key.toInt()))
    // The first call depends on shouldTrustAllProjects; the other two always run.
    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      invokeResolved(-4589229371343608690L, key,
                     decrypt(647879010 + 28067, 647879010 + (-23164 and 0xFFFF), key.toInt()),
                     decrypt(647879010 + 28072, -647879010 - 17159, key.toInt()))
    }
    invokeResolved(-4589229371343608690L, key,
                   decrypt(647879010 + 28073, -647879010 - 26109, key.toInt()),
                   decrypt(647879010 + 28070, 647879010 + 32300, key.toInt()))
    invokeResolved(-4589229371343608690L, key,
                   decrypt(647879010 + 28071, -647879010 - 16308, key.toInt()),
                   decrypt(647879010 + 28076, 647879010 + 23708, key.toInt()))
  }

  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()
    // With stopAtNonOption set to true, parsing stops at the first unrecognised token instead of
    // throwing. That token and everything after it come back in cmd.args.
    val cmd = parser.parse(options, args.toTypedArray(), true)
    return cmd.args
  }

  /**
   * Set by premain and read by start.
   */
  internal var needsToStoreNewUiInStart = false

  internal suspend fun start(
    defaultPort: ServerPort,
    args: List<String>,
    overrideOptionSet: Options? = null) {
    val key = 44072573528669L
    if (application.isHeadlessEnvironment) {
      IconManager.activate(null)
    }
    setupInitialConfiguration()

    CustomInstallPathHelper.checkPath()

    // The choice is stored on the EDT with any modality, so an open modal dialog does not delay
    // it.
    if (needsToStoreNewUiInStart) {
      val context = Dispatchers.EDT + ModalityState.any().asContextElement()
      withContext(context, StoreNewUiChoiceBlock())
    }

    val parser = DefaultParser()
    val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
    // Unknown tokens are tolerated only with the default options; with an override set, parsing
    // throws on an unrecognised option.
    val cmd = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)
    val portStr = cmd.getOptionValue('p')
    val port = when (portStr) {
      null -> defaultPort
      else -> FixedServerPort(portStr.toInt())
    }
    // getByName may resolve a host name and throws UnknownHostException if resolution fails.
    val address = cmd.getOptionValue('l')?.let { InetAddress.getByName(it) }
    // The restart argument list holds a fixed first entry, then a flag-and-value pair for each of
    // the two options given, so a restart reuses the same address and port.
    val args = mutableListOf(decrypt(-1914146280 - -(-2581 and 0xFFFF), -1914146280 - -(-12332 and 0xFFFF), key.toInt()))
    cmd.getOptionValue('l')?.let {
      args.addAll(listOf(decrypt(-1914146280 - -(-2582 and 0xFFFF), 1914146280 - (-27107 and 0xFFFF), key.toInt()), it))
    }
    cmd.getOptionValue('p')?.let {
      args.addAll(listOf(decrypt(-1914146280 - -(-2583 and 0xFFFF), -1914146280 - -(-21059 and 0xFFFF), key.toInt()), it))
    }
    Restarter.setMainAppArgs(args)

    val tracer = TelemetryManager.getTracer(RDCT)
    val span = tracer.spanBuilder(decrypt(-1914146280 - -(-2584 and 0xFFFF), 1914146280 - (-14783 and 0xFFFF), key.toInt())).startSpan()
    try {
      // The span is current only while the server is initialised and the link is reported.
      span.makeCurrent().use {
        UnattendedModeManagerImpl.getInstance().initUnattendedMode(address, port)
        val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
        // The direct link goes to standard output and to the log.
        println(decrypt(-1914146280 - -(-2579 and 0xFFFF), -1914146280 - -(-27604 and 0xFFFF), key.toInt()) + link)
        logger.info(decrypt(-1914146280 - -(-2580 and 0xFFFF), -1914015210 + -(-2869 and 0xFFFF), key.toInt()) + link)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without marking the span as failed.
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      // The span is ended on success, cancellation and failure.
      span.end()
    }
  }

  internal fun buildCommonRemoteModeCliOptions(): Options {
    val key = 121196863364939L
    val options = Options()
    // Two long options are defined, each taking exactly one argument with its own description and
    // argument name.
    options.addOption(
      Option.builder("").longOpt(decrypt(-1476241410 - -17694, -1476241410 - -26050, key.toInt()))
        .desc(decrypt(-1476241410 - -17697, 1476241410 - 24838, key.toInt())).hasArg()
        .argName(decrypt(-1476241410 - -17696, 1476241410 - 21093, key.toInt())).build());
    options.addOption(
      Option.builder("").longOpt(decrypt(-1476241410 - -17691, 1476241410 - 20536, key.toInt()))
        .desc(decrypt(-1476241410 - -17690, 1476241410 - 27518, key.toInt())).hasArg()
        .argName(decrypt(-1476241410 - -17693, 1476241410 - 32508, key.toInt())).build());
    return options
  }
}
