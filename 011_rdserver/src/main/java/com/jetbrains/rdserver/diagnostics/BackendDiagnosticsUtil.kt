/*
 * Collects diagnostic logs on the backend, optionally gathers logs from the other connected remote
 * clients, and packs everything into a temporary zip archive that can be sent to a requesting
 * client session. getLogsFromBackend is the path for a client request: it asks the host user for
 * consent unless the session is the owner, then calls collectLogsBackend, then hands the archive
 * to a FileTransmissionService and deletes it once sending ends. collectLogsBackend fetches client
 * logs concurrently through collectClientLogs and getLogsFromClient, then builds the archive on
 * the IO dispatcher, where archiveUserLogs merges each client zip under a unique directory prefix.
 * Message keys, file name parts and log texts are read from lazily decoded, cached string tables
 * defined at the end.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.idea.AppMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdserver.SplitBackendBundle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

/**
 * Registered under BackendDiagnosticsHost's class, so these messages share that logger category.
 */
private val logger: Logger = Logger.getInstance(BackendDiagnosticsHost::class.java)

/**
 * Runs in two phases: fetching client logs, which can be cancelled, and writing the archive, which
 * cannot. When collectClientLogs is false, no client is contacted and an empty list goes to the
 * archiving step. The returned temp file stays on disk, and the caller is expected to remove it.
 */
suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
  val logs = if (collectClientLogs) {
    val title = IdeBundle.message(decodedString(978091237, 978073804, -978068631))
    withProgress(project, title, true) {
      collectClientLogs()
    }
  }
  else emptyList()

  // The archive name prefix differs depending on whether the process runs as a remote development
  // host.
  val tempLogFilePrefix =
    if (AppMode.isRemoteDevHost()) decodedString(978091239, 978071677, -978068631) else decodedString(978091238, -978063764, -978068631)
  val dateString = SimpleDateFormat(decodedString(978091233, 978069292, -978068631)).format(Date())
  // A date stamp is added to the prefix, and the last argument requests deletion when the process
  // exits, in case the caller never removes the file.
  val logArchive = FileUtil.createTempFile(tempLogFilePrefix + decodedString(978091232, -978088162, -978068631) + dateString,
                                           decodedString(978091235, 978083262, -978068631), true)

  val title = IdeBundle.message(decodedString(978091245, 978064428, -978068631))
  withProgress(project, title, false) {
    // Zip writing blocks, so it runs on the IO dispatcher rather than on the caller's context.
    withContext(Dispatchers.IO, BackendDiagnosticsUtilCollectLogsBackendClosure2x1(project, logArchive, logs))
  }
  return logArchive
}

/**
 * Without a project there is nowhere to show background progress, so the action runs in a plain
 * coroutineScope and title and cancellable are ignored.
 */
internal suspend fun <T> withProgress(project: Project?, title: @Nls String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T {
  return if (project == null) {
    coroutineScope(action)
  }
  else {
    withBackgroundProgress(project, title, cancellable, action)
  }
}

internal fun archiveUserLogs(
  userLogs: List<Triple<File?, String, String?>>,
  prefixGenerator: UniqueNameGenerator,
  compressor: Compressor.Zip,
) {
  for ((file, dir, error) in userLogs) {
    // Each triple holds a client zip or null, a directory name, and an error or null, and both the
    // zip and the error may be present. The name is reserved even when file is null, so two
    // clients both named guest still end up under distinct prefixes.
    val dirPrefix = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(dir))
    file?.let {
      compressor.addAllFromZip(file.toPath(), dirPrefix)
      // The client zip is deleted only after its entries have been copied into the archive.
      file.toPath().deleteTempDirectory()
    }
    error?.let {
      logger.error(decodedString(-842329478, 842323356, 842315256) + dir + decodedString(-842329477, 842315113, 842315256) + error)
    }
  }
}

fun getFingerprints(): FingerprintsData {
  val parser = FingerprintJsonManager()
  val fingerprints = parser.getFingerprints(parser.getProjectFingerprintFilePath(), true)
  // Only the fingerprint values are kept, and everything else in the parsed entries is dropped.
  return FingerprintsData(fingerprints.map { it.fingerprint })
}

suspend fun getLogsFromBackend(projectId: RdProjectId?, session: ClientAppSession): LogFileData? {
  logger.info(decodedString(606224024, -606219033, -606234364))
  val clientName = session.name
  // Consent is checked before anything is collected, so a declined request gathers and sends
  // nothing.
  if (!askForLogCollection(projectId, session, clientName)) return null
  return try {
    val logArchive = collectLogsBackend(projectId?.toProject(), collectClientLogs = true)
    // The transmission service is resolved on the EDT.
    val service: FileTransmissionService =
      withContext(Dispatchers.EDT, BackendDiagnosticsUtilGetLogsFromBackendTransmissionHostClosure2x1(session))
    val requestName = decodedString(606224025, 606237382, -606234364)
    // A random UUID identifies this transfer, and the returned LogFileData carries the same name
    // and UUID so the receiver can match the incoming file.
    val request = FileTransmissionRequest(requestName, UUID.randomUUID())
    val future = service.sendFileAsync(logArchive, request)
    // handleAsync runs whether the send succeeds or fails, so the temp archive is removed in both
    // cases. This method returns before the transmission completes.
    future.handleAsync { _, _ ->
      logArchive.toPath().deleteTempDirectory()
    }
    LogFileData(request.name, request.uuid)
  }
  catch (t: Throwable) {
    logger.warn(decodedString(606224027, 606228800, -606234364), t)
    null
  }
}

internal suspend fun askForLogCollection(projectId: RdProjectId?, session: ClientAppSession, clientDescription: String): Boolean =
  session.isOwner || withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
    // The modal dialog is shown inside writeIntentReadAction. The message names the requester and
    // the local log directory, and the result is true only when OK is pressed.
    writeIntentReadAction {
      val project = projectId?.toProject()
      val message = SplitBackendBundle.message(decodedDialogString(1558325668, -1558326736, 1558329403), clientDescription,
                                               PathManager.getLogPath())
      val choice = Messages.showOkCancelDialog(project,
                          message,
                          PlatformSplitBundle.message(decodedDialogString(1558325670, -1558320807, 1558329403)),
                          SplitBackendBundle.message(decodedDialogString(1558325665, 1558345890, 1558329403)),
                          CommonBundle.getCancelButtonText(),
                          Messages.getWarningIcon())
      choice == Messages.OK
    }
  }

private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
  val currentSession = ClientSessionsUtil.getCurrentSession(application)
  // When the current session is remote, its own client is excluded from the list of clients asked
  // for logs.
  val currentClient = if (currentSession.isRemote) currentSession.clientId else null
  val appSessions = currentSession.projectSessions
                      .flatMap { ClientSessionsManager.getProjectSessions(it.project, ClientKind.REMOTE) }
                      .filter { it.clientId != currentClient }
                      .map { it.appSession }
                      .distinct()

  // Progress is sized by the number of clients, and all clients are queried concurrently.
  val allLogs = reportProgress(appSessions.size) { reporter ->
    appSessions.mapConcurrent(transform = BackendDiagnosticsUtilCollectClientLogsClosure2x1(reporter))
  }
  return allLogs.toList()
}

internal suspend fun getLogsFromClient(session: ClientAppSession): File {
  val host = BackendDiagnosticsHost.getInstance(session)
  val clientName = session.name
  // A null request from the client becomes a LogTransmissionException, which stops log collection
  // for that client.
  val request = host.getLog() ?: throw LogTransmissionException(decodedString(2053952463, -2053939434, -2053933994))

  return indeterminateStep(IdeBundle.message(decodedString(2053952460, -2053943467, -2053933994)),
                           BackendDiagnosticsUtilGetLogsFromClientClosure2(request, clientName, session))
}

// Decodes an entry of the string table and caches the result.
private fun decodedString(index: Int, charKey: Int, seed: Int): String {
    // The combined index is masked to 16 bits, and the result must be below the table size of 24.
    val slot = 65535 and (index xor seed xor -22644)
    if (decodedStrings[slot] == null)  {
        val charArray = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded character selects an offset from decodeKeys.
        val offset = decodeKeys[charArray[0].code and 255]
        val key = charKey xor seed
        // The offset is subtracted modulo 256. For example, a low key byte of 10 with an offset of
        // 30 gives -20, which wraps to 236.
        var evenKey = ((key and 255) - offset).takeIf { it >= 0 } ?: (256 + ((key and 255) - offset))
        var oddKey = (((key and 65535) ushr 8) - offset).takeIf { it >= 0 } ?: (256 + (((key and 65535) ushr 8) - offset))
        // Even and odd positions use separate rolling keys. After each character is decoded, its
        // key is rotated right by 3 within 8 bits and XORed with that decoded character, so each
        // output depends on the earlier ones of the same parity and the characters must be
        // processed in order.
        for (position in charArray.indices) {
            if (position % 2 == 0)  {
                charArray[position] = (charArray[position].code xor evenKey).toChar()
                evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor charArray[position].code) and 255
            } else {
                charArray[position] = (charArray[position].code xor oddKey).toChar()
                oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor charArray[position].code) and 255
            }
        }
        // The interned result is cached, so each slot is decoded at most once per successful first
        // call.
        decodedStrings[slot] = String(charArray).intern()
    }
    return decodedStrings[slot]!!
}

// Same scheme as decodedString, over the table of the log collection dialog.
private fun decodedDialogString(index: Int, charKey: Int, seed: Int): String {
    // A different mixing constant is used here, and the slot must fall below this table's size of
    // 5.
    val slot = 65535 and (index xor seed xor 0x119e)
    if (dialogDecodedStrings[slot] == null)  {
        val charArray = dialogEncodedStrings[slot]!!.toCharArray()
        val offset = dialogDecodeKeys[charArray[0].code and 255]
        val key = charKey xor seed
        var evenKey = ((key and 255) - offset).takeIf { it >= 0 } ?: (256 + ((key and 255) - offset))
        var oddKey = (((key and 65535) ushr 8) - offset).takeIf { it >= 0 } ?: (256 + (((key and 65535) ushr 8) - offset))
        for (position in charArray.indices) {
            if (position % 2 == 0)  {
                charArray[position] = (charArray[position].code xor evenKey).toChar()
                evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor charArray[position].code) and 255
            } else {
                charArray[position] = (charArray[position].code xor oddKey).toChar()
                oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor charArray[position].code) and 255
            }
        }
        dialogDecodedStrings[slot] = String(charArray).intern()
    }
    return dialogDecodedStrings[slot]!!
}

// Builds a string table from two literals made of length-prefixed chunks, each chunk masked with its literal's key.
private fun loadStringTable(
  size: Int,
  first: String, firstLength: Int, firstKey: Int,
  second: String, secondLength: Int, secondKey: Int,
  mask: IntArray,
): Array<String?> {
  val strings = arrayOfNulls<String>(size)
  var count = 0
  // Each literal is a run of chunks. The first chunk's length comes from the parameter, and each
  // later chunk's length is the code of the character just before it.
  for ((literal, startLength, key) in listOf(Triple(first, firstLength, firstKey), Triple(second, secondLength, secondKey))) {
    var length = startLength
    var position = -1
    while (true) {
      // Because position starts at -1, the first chunk begins at 0, and on later rounds this
      // increment skips the length character. For example, with a first length of 3, the chunk
      // covers 0 to 2, the next length is read at 3, and the next chunk starts at 4.
      position++
      val chars = literal.substring(position, position + length).toCharArray()
      var k = 0
      do {
        // Each character is XORed with the literal's key combined with the mask entry chosen by
        // its position modulo 7.
        chars[k] = (chars[k].code xor (key xor mask[k % 7])).toChar()
        k++
      } while (k < chars.size)
      // count carries over from the first literal to the second, so the second literal's chunks
      // follow the first's, and size must cover the total number of chunks.
      strings[count++] = String(chars).intern()
      position += length
      if (position >= literal.length) break
      length = literal[position].code
    }
  }
  return strings
}

/**
 * Indexed by the low byte of an encoded string's first character to obtain the key offset.
 */
private val decodeKeys = intArrayOf(
    124, 11, 229, 33, 39, 182, 226, 37, 180, 191, 86, 169, 60, 102, 63, 41, 178, 250, 51, 43, 231, 114, 55, 136, 172, 215, 104, 84, 56,
    237, 73, 155, 25, 29, 3, 54, 200, 157, 113, 6, 214, 145, 127, 9, 121, 184, 76, 179, 247, 13, 119, 2, 203, 213, 27, 221, 126, 78, 242,
    205, 116, 115, 75, 96, 161, 233, 187, 171, 222, 4, 103, 92, 21, 0, 108, 141, 223, 197, 220, 166, 16, 164, 40, 227, 58, 74, 255, 72,
    228, 93, 150, 208, 48, 175, 52, 188, 230, 135, 67, 211, 24, 71, 177, 35, 217, 7, 77, 110, 85, 45, 66, 118, 249, 94, 46, 109, 202, 8,
    163, 89, 123, 181, 47, 193, 195, 28, 36, 245, 148, 216, 232, 254, 225, 91, 190, 156, 26, 139, 238, 189, 244, 183, 234, 152, 201,
    159, 204, 252, 69, 87, 212, 173, 79, 235, 251, 144, 82, 185, 31, 42, 34, 140, 80, 88, 162, 243, 95, 153, 239, 170, 111, 194, 112,
    253, 167, 142, 240, 98, 59, 15, 207, 246, 17, 38, 19, 132, 101, 120, 224, 209, 160, 206, 236, 198, 248, 137, 44, 61, 174, 210, 64,
    133, 219, 154, 131, 10, 83, 192, 129, 62, 5, 30, 68, 20, 130, 99, 53, 186, 151, 23, 97, 106, 32, 125, 196, 143, 199, 14, 218, 57, 50,
    168, 100, 147, 18, 146, 134, 149, 12, 1, 65, 49, 81, 128, 176, 70, 138, 165, 90, 158, 105, 107, 22, 117, 241, 122
)

/**
 * Built eagerly when the file is initialized, with 24 entries matching the decodedStrings cache.
 */
private val encodedStrings = loadStringTable(24, "", '"'.code, 3, "", ' '.code, 44, intArrayOf(19, 58, 77, 22, 40, 122, 52))

/**
 * Cache parallel to encodedStrings, filled on first use of each slot.
 */
private val decodedStrings = arrayOfNulls<String?>(24)

private val dialogDecodeKeys = intArrayOf(
    191, 43, 90, 236, 229, 119, 94, 52, 134, 188, 42, 7, 147, 167, 174, 97,
    129, 91, 50, 230, 45, 126, 85, 114, 83, 86, 206, 217, 143, 1, 105, 41,
    146, 204, 245, 62, 192, 64, 213, 182, 79, 65, 218, 19, 151, 99, 235, 39,
    186, 20, 200, 74, 135, 75, 195, 247, 152, 14, 80, 227, 118, 111, 166, 124,
    221, 77, 17, 177, 84, 228, 141, 82, 212, 241, 197, 16, 254, 54, 154, 11,
    29, 23, 158, 201, 194, 160, 252, 46, 26, 37, 251, 3, 138, 104, 198, 13,
    223, 183, 49, 178, 136, 242, 148, 31, 30, 238, 102, 117, 35, 162, 69, 208,
    93, 170, 175, 32, 169, 95, 92, 171, 72, 250, 15, 33, 18, 5, 125, 190,
    249, 130, 73, 103, 55, 127, 165, 113, 100, 9, 107, 224, 157, 115, 209, 255,
    184, 219, 139, 142, 211, 153, 185, 187, 56, 159, 8, 87, 237, 202, 24, 112,
    239, 59, 149, 133, 150, 36, 116, 222, 12, 53, 58, 67, 225, 203, 123, 210,
    10, 215, 71, 144, 109, 234, 243, 205, 216, 48, 108, 220, 6, 40, 189, 120,
    28, 38, 70, 244, 47, 207, 34, 156, 106, 122, 128, 253, 81, 66, 61, 196,
    199, 121, 4, 232, 181, 246, 231, 172, 60, 101, 193, 131, 89, 132, 161, 0,
    68, 110, 96, 163, 76, 176, 240, 164, 233, 168, 51, 145, 98, 27, 78, 226,
    22, 214, 137, 180, 248, 2, 44, 179, 63, 57, 140, 25, 88, 155, 173, 21
)

/**
 * Built lazily, only when the log collection dialog first needs one of its texts.
 */
private val dialogEncodedStrings: Array<String?> by lazy {
  loadStringTable(5, "", '/'.code, 82, "", 24, 31, intArrayOf(91, 68, 73, 15, 13, 35, 56))
}

/**
 * Cache parallel to dialogEncodedStrings, with the same size of 5.
 */
private val dialogDecodedStrings = arrayOfNulls<String?>(5)
