/*
 * Converts IntelliJ build events into protocol model objects, keeping each event's text and time
 * and replacing every object identifier with a Long obtained from the ThreadSafeIdHolder service.
 * toProtocolModel on BuildEvent picks a model by the event's runtime type and calls the private
 * converters for descriptors, results, message kinds and file positions. A missing parent id on a
 * message event is logged and replaced by 0 through logIfNull. The log text comes from a string
 * table that decodeStrings fills when the file class is initialised and decryptString unpacks and
 * caches one entry at a time.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

fun BuildEvent.toProtocolModel(project: Project, buildId: Any, consoleTextControlId: TextControlId? = null): BuildEventModel {
  // Branch order matters: StartBuildEvent and FinishBuildEvent are subtypes of StartEvent and
  // FinishEvent, so they must be tested first or they would lose their descriptor and console id.
  // Only the StartBuildEvent model carries consoleTextControlId. Unknown event types fall back to
  // PlainBuildEventModel. Every branch except MessageEvent maps a null parentId to null.
  return when(this) {
    is StartBuildEvent -> StartBuildEventModel(buildDescriptor.toProtocolModel(project), consoleTextControlId,
                                               project.getIdFrom(buildId),
                                               project.getIdFrom(id),
                                               parentId?.let { project.getIdFrom(it) }, eventTime, message)
    is StartEvent -> StartEventModel(project.getIdFrom(buildId),
                                     project.getIdFrom(id),
                                     parentId?.let { project.getIdFrom(it) }, eventTime, message)
    is FinishBuildEvent -> FinishBuildEventModel(result.toProtocolModel(),
                                                 project.getIdFrom(buildId), project.getIdFrom(id),
                                                 parentId?.let { project.getIdFrom(it) }, eventTime, message)
    is FinishEvent -> FinishEventModel(result.toProtocolModel(),
                                       project.getIdFrom(buildId),
                                       project.getIdFrom(id),
                                       parentId?.let { project.getIdFrom(it) }, eventTime, message)
    is MessageEvent -> MessageEventModel(kind.toProtocolModel(),
                                         group, getNavigatable(project)?.toProtocolModel(),
                                         result.details,
                                         project.getIdFrom(buildId),
                                         project.getIdFrom(id),
                                         project.getIdFrom(logIfNull(parentId, 0)), eventTime, message)
    is OutputBuildEvent -> OutputBuildEventModel(isStdOut,
                                                 project.getIdFrom(buildId),
                                                 project.getIdFrom(id),
                                                 parentId?.let { project.getIdFrom(it) }, eventTime, message)
    is ProgressBuildEvent -> ProgressBuildEventModel(
      total, progress, unit,
      project.getIdFrom(buildId), project.getIdFrom(id),
      parentId?.let { project.getIdFrom(it) }, eventTime, message)
    else -> PlainBuildEventModel(project.getIdFrom(buildId), project.getIdFrom(id), parentId?.let { project.getIdFrom(it) }, eventTime, message)
  }
}

private fun BuildDescriptor.toProtocolModel(project: Project): BuildDescriptorModel {
  // The three tool-window flags exist only on DefaultBuildDescriptor, so any other descriptor
  // sends null for each of them.
  return BuildDescriptorModel(project.getIdFrom(id),
                                  title, workingDir, startTime,
                                  if (this is DefaultBuildDescriptor) isActivateToolWindowWhenAdded else null,
                                  if (this is DefaultBuildDescriptor) isActivateToolWindowWhenFailed else null,
                                  if (this is DefaultBuildDescriptor) isAutoFocusContent else null)
}

private fun EventResult.toProtocolModel(): BuildResultKindModel {

  // Results of any other EventResult type, or a null check that matches none of the three, are
  // sent as Other rather than failing.
  return when (this) {
    is SuccessResult -> BuildResultKindModel.Success
    is FailureResult -> BuildResultKindModel.Failure
    is SkippedResult -> BuildResultKindModel.Skipped
    else -> BuildResultKindModel.Other
  }
}

private fun Navigatable.toProtocolModel(): FilePositionModel? {
  // Only a FileNavigatable with a non-null fileDescriptor yields a position. Any other navigatable
  // gives null, and the message model is then sent without a location.
  if (this is FileNavigatable) {
    val virtualFile = fileDescriptor
                      ?: return null
    // The path, line and column are all read from the descriptor held in virtualFile, despite that
    // variable's name.
    return FilePositionModel(virtualFile.file.path, virtualFile.line, virtualFile.column)
  } else return null
}

private fun MessageEvent.Kind.toProtocolModel(): MessageEventKind {
  // The when has no else, so adding a constant to MessageEvent.Kind stops compilation until it is
  // mapped here.
  return when (this) {
    MessageEvent.Kind.ERROR -> MessageEventKind.Error
    MessageEvent.Kind.WARNING -> MessageEventKind.Warning
    MessageEvent.Kind.INFO -> MessageEventKind.Info
    MessageEvent.Kind.STATISTICS -> MessageEventKind.Statistics
    MessageEvent.Kind.SIMPLE -> MessageEventKind.Simple
  }
}

private fun Project.getIdFrom(value: Any): Long {
  // Each call asks the service for the Long id of the given object, so the same build or event
  // object must reach it for ids to line up across events.
  return service<ThreadSafeIdHolder>().getId(value)
}

/**
 * Returns the value unchanged when it is present. Otherwise it logs an error under the BuildHost
 * logger and returns the default, so conversion of the event continues.
 */
private fun <T> logIfNull(value: T?, defaultValue: T): T {
  if (value != null) {
    return value
  }
  else {
    Logger.getInstance(BuildHost::class.java).error(decryptString(1234155120 + 15184, 1234155120 - 2942, 119802583603862L.toInt()))
    return defaultValue
  }
}

// Encrypted string table, unpacked once when the file class is initialised
private val encodedStrings: Array<String?> = decodeStrings()
/**
 * Per-index cache of unpacked entries, the same size as the packed table. A slot stays null until
 * decryptString first fills it.
 */
private val decodedStrings = arrayOfNulls<String>(18)
/**
 * Looked up by the low byte of an entry's first character, so it must cover indexes 0 to 255.
 */
private val decryptShifts = intArrayOf(19, 75, 227, 152, 15, 113, 184, 45, 94, 31, 83, 200, 106, 60, 73, 40, 58, 12, 8, 163, 192, 41, 231, 4, 115, 76, 225, 37, 129, 179, 230, 9, 142, 109, 54, 171, 210, 108, 154, 161, 141, 111, 99, 17, 80, 157, 81, 118, 215, 135, 211, 30, 252, 158, 64, 247, 139, 201, 249, 92, 86, 146, 229, 202, 14, 131, 103, 243, 13, 127, 195, 138, 23, 144, 166, 199, 11, 246, 32, 197, 236, 33, 84, 77, 28, 155, 242, 87, 250, 159, 38, 61, 3, 186, 245, 126, 162, 70, 49, 35, 209, 212, 51, 224, 72, 165, 185, 180, 140, 123, 66, 114, 219, 78, 174, 56, 26, 183, 121, 240, 177, 187, 190, 213, 82, 124, 5, 63, 176, 42, 172, 39, 148, 208, 160, 206, 251, 149, 102, 18, 204, 74, 22, 117, 27, 153, 29, 233, 156, 151, 253, 0, 65, 188, 205, 34, 132, 241, 36, 79, 100, 189, 169, 116, 182, 147, 130, 2, 248, 217, 16, 173, 59, 52, 71, 107, 221, 181, 143, 207, 255, 93, 125, 69, 68, 1, 48, 97, 112, 25, 96, 191, 168, 234, 196, 244, 98, 90, 193, 228, 226, 198, 88, 254, 7, 91, 104, 133, 235, 85, 237, 55, 20, 220, 214, 150, 57, 105, 194, 175, 46, 120, 223, 50, 95, 222, 89, 203, 238, 21, 53, 122, 167, 43, 232, 178, 239, 170, 137, 47, 164, 44, 128, 62, 67, 134, 218, 101, 24, 6, 136, 119, 145, 10, 110, 216)

// Decrypts and caches one entry of the string table
private fun decryptString(key: Int, mask1: Int, mask2: Int): String {
  // Only the low 16 bits of the xor select the entry, and the result must fall inside the 18 slots
  // or the array access throws.
  val index = 65535 and (-21689 xor key xor mask2)
  if (decodedStrings[index] != null) return decodedStrings[index]!!
  val chars = encodedStrings[index]!!.toCharArray()
  // The shift depends on the entry's own first character, so every entry gets different starting
  // keys.
  val shift = decryptShifts[chars[0].code and 255]
  val mixedMask1 = mask1 xor mask2
  var key1 = (mixedMask1 and 255) - shift
  // Both keys are kept in 0..255. For example, a low byte of 10 with shift 30 gives -20, which
  // wraps to 236.
  if (key1 < 0) key1 += 256
  var key2 = (mixedMask1 and 0xffff).ushr(8) - shift
  if (key2 < 0) key2 += 256
  // Even positions are xored with key1 and odd positions with key2.
  for (i in chars.indices) {
    chars[i] = if ((i + 1) % 2 == 0) {
      (chars[i].code xor key2).toChar().also {
        // After each character its key is rotated right by 3 bits within a byte and xored with the
        // char just produced. For example, key 16 and char code 65 give (2 or 512) xor 65 = 579,
        // masked to 67.
        key2 = ((key2.ushr(3) or (key2 shl 5)) xor it.code) and 255
      }
    } else {
      (chars[i].code xor key1).toChar().also {
        key1 = ((key1.ushr(3) or (key1 shl 5)) xor it.code) and 255
      }
    }
  }
  // Interning and caching mean later calls with the same index return the same String without
  // repeating the loop.
  val result = String(chars).intern()
  decodedStrings[index] = result
  return result
}

// Splits the two packed sources into length-prefixed pieces and unmasks each piece
private fun decodeStrings(): Array<String?> {
  // Characters are unmasked with pieceKey xor the mask at position i mod 7, so the masks repeat
  // every seven characters.
  val pieceMasks = intArrayOf(7, 67, 117, 54, 8, 121, 30)
  val result = arrayOfNulls<String>(18)
  var decodedCount = 0
  var currentEncodedString = ""
  var currentLength = currentEncodedString.length
  var currentStringLength = 6
  var keyIndex = -1
  var pieceKey = 78
  var secondSource = false
  // Each source is read as a sequence of pieces, with each piece after the first preceded by one
  // character holding its length. With a first length of 6, the first piece covers indexes 0 to 5,
  // index 6 holds the next length, and that piece starts at 7.
  while (true) {
    keyIndex++
    val chars = currentEncodedString.substring(keyIndex, keyIndex + currentStringLength).toCharArray()
    for (i in chars.indices) {
      chars[i] = (chars[i].code xor (pieceKey xor pieceMasks[i % 7])).toChar()
    }
    // Pieces from both sources fill result in order, so together they must number at most 18.
    result[decodedCount++] = String(chars).intern()
    keyIndex += currentStringLength
    if (keyIndex < currentLength) {
      currentStringLength = currentEncodedString[keyIndex].code
      continue
    }
    // The first exhausted source switches the loop once to the second, which has its own starting
    // length and key. Exhausting the second source ends decoding.
    if (secondSource) break
    secondSource = true
    currentEncodedString = ""
    currentLength = currentEncodedString.length
    currentStringLength = 16
    keyIndex = -1
    pieceKey = 43
  }
  return result
}
