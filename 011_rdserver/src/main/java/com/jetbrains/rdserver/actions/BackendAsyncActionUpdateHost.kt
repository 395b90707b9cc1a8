/*
 * Converts the cached results of a suspending action update session into protocol models:
 * presentations per action id, the children of each group, and the inline actions attached to
 * presentations. The cache keys that pick these cases, the key name and the log texts are read
 * from a string table at run time, not written as literals. That table is built once when the
 * file's top-level values are first used: packed chunks are unmasked, and each entry is decoded
 * again on first request and then cached. After the cache walk, groups that have children but no
 * presentation get their presentations filled in concurrently. When a target group is given, the
 * result is then checked and gaps are logged as errors.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Per-string offsets chosen by the first character of an encrypted entry
private val decodeOffsets: IntArray = intArrayOf(
  131, 248, 102, 103, 252, 92, 231, 205, 254, 150,
  65, 58, 121, 78, 55, 126, 170, 12, 178, 109,
  155, 185, 34, 33, 64, 70, 165, 83, 96, 174,
  4, 162, 81, 27, 234, 11, 61, 253, 213, 23,
  95, 41, 168, 122, 196, 114, 74, 79, 18, 177,
  149, 105, 37, 38, 112, 203, 57, 255, 171, 99,
  173, 31, 176, 80, 6, 68, 15, 157, 179, 148,
  197, 115, 191, 144, 221, 139, 59, 163, 132, 94,
  153, 108, 147, 46, 63, 187, 85, 175, 111, 20,
  217, 237, 60, 56, 36, 242, 129, 215, 218, 222,
  19, 137, 42, 76, 21, 5, 151, 210, 113, 235,
  30, 97, 195, 104, 90, 145, 202, 44, 206, 236,
  67, 158, 25, 214, 93, 110, 232, 228, 84, 224,
  117, 54, 160, 7, 120, 230, 48, 198, 143, 159,
  140, 32, 247, 229, 123, 240, 245, 199, 134, 86,
  169, 29, 200, 69, 39, 66, 246, 87, 225, 238,
  62, 164, 116, 141, 1, 161, 45, 0, 216, 180,
  8, 184, 201, 119, 142, 194, 130, 73, 212, 22,
  77, 146, 14, 101, 127, 107, 100, 239, 192, 53,
  138, 209, 40, 10, 9, 24, 118, 47, 208, 82,
  88, 156, 91, 125, 35, 219, 16, 233, 50, 13,
  43, 211, 251, 98, 167, 226, 241, 166, 188, 182,
  89, 183, 154, 243, 152, 227, 250, 3, 186, 193,
  181, 28, 128, 124, 172, 249, 190, 133, 204, 189,
  49, 136, 244, 135, 51, 106, 220, 72, 2, 207,
  71, 52, 17, 26, 223, 75,
)

private val encryptedStrings: Array<String?> = loadEncryptedStrings()

private val decodedStrings: Array<String?> = arrayOfNulls(16)

/**
 * Internal key for a list of actions, named by a string from the decoded table; it is created once
 * at load time, so the table and cache above must be set up first, which their order in the file
 * ensures.
 */
internal val CompositeIdWrapperGroupKey: Key<List<AnAction>> =
  Key.create(decodeString(-2111537700 + 36457, 2111537700 - 62748, 52658410533557L.toInt()))

/**
 * The logger category is the host class, not this file, so these errors show up under that class's
 * name.
 */
private val LOG = Logger.getInstance(BackendAsyncActionHost::class.java)

// Splits the packed data into the encrypted string table
private fun loadEncryptedStrings(): Array<String?> {
  // Each chunk's length is the code of the character just before it, and the first chunk's length
  // is fixed. Once one block of data runs out, a second block with its own first length and key is
  // read, and lastPart stops the loop after that.
  val strings = arrayOfNulls<String>(16)
  var count = 0
  var data = ""
  var length = data.length
  var chunkLength = 'W'.code
  var position = -1
  var chunkKey = 48
  var lastPart = false
  while (true) {
    position++
    strings[count++] = decodeChunk(data.substring(position, position + chunkLength), chunkKey)
    position += chunkLength
    if (position < length) {
      chunkLength = data[position].code
      continue
    }
    if (lastPart) {
      break
    }
    data = ""
    length = data.length
    chunkLength = 26
    position = -1
    chunkKey = 115
    lastPart = true
  }
  return strings
}

private fun decodeChunk(chunk: String, chunkKey: Int): String {
  val chars = chunk.toCharArray()
  var index = 0
  do {
    // The mask repeats every seven characters and is combined with the chunk key. For index 9,
    // index % 7 is 2, so the character is XORed with chunkKey xor 11.
    val mask = when (index % 7) {
      0 -> 70
      1 -> 17
      2 -> 11
      3 -> 44
      4 -> 115
      5 -> 28
      else -> 44
    }
    chars[index] = (chars[index].code xor (chunkKey xor mask)).toChar()
    index++
  } while (index < chars.size)
  return String(chars).intern()
}

// Decodes an entry of the encrypted string table, caching the result
private fun decodeString(index: Int, key: Int, seed: Int): String {
  // Only the low 16 bits of the mixed value are kept, and they are used as the index into both the
  // encrypted and the decoded tables.
  val slot = (index xor seed xor 0xffffbefe.toInt()) and 0xffff
  if (decodedStrings[slot] == null) {
    val chars = encryptedStrings[slot]!!.toCharArray()
    // The first encrypted character, masked to a byte, selects the offset that is subtracted from
    // both running keys.
    val offset = decodeOffsets[chars[0].code and 0xff]
    val mixed = key xor seed
    // Even and odd positions each use their own one-byte key, taken from the low and the second
    // byte of key xor seed. For example, a low byte of 10 with an offset of 40 gives -30, which
    // wraps to 226.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        // After each character is decoded, the key is rotated right by three bits within a byte
        // and XORed with that decoded character. Each output character therefore depends on the
        // ones decoded before it at the same parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    decodedStrings[slot] = String(chars).intern()
  }
  return decodedStrings[slot]!!
}

public suspend fun dumpUpdateSessionCaches(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup?,
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  val presentations = mutableListOf<ActionIdAndPresentationModel>()
  val children = mutableListOf<GroupIdAndChildrenModel>()
  val inlineActions = mutableListOf<GroupIdAndChildrenModel>()

  // Holds the ids that produced a presentation entry. Groups whose ids are in this set are skipped
  // in the concurrent pass below.
  val uninitializedActions = hashSetOf<String>()
  val actionsById = hashMapOf<String, AnAction>()

  val dynamicActionsIdHolder = (session as ComponentManagerEx).getServiceAsync(DynamicActionsIdHolder::class.java)

  updateSession.visitCaches { action, key, value ->
    if (action is Separator) return@visitCaches
    if (action is EmptyAction) return@visitCaches

    if (action is CompositeIdWrapperGroup) {
      return@visitCaches
    }

    if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) {
      return@visitCaches
    }

    // The id is looked up in this order: the backend id provider, then the action's merge id, then
    // a dynamic id created by the session's holder.
    val actionId = BackendActionIdProvider.getId(action, session) ?: (action as? ActionWithMergeId)?.mergeId
                   ?: dynamicActionsIdHolder.getOrCreateId(action)

    // Frontend-only children are dropped, and so is any child the converter cannot model. The
    // group's own id is used as the model id.
    fun createChildrenModel(list: List<AnAction>): GroupIdAndChildrenModel {
      val actionsList = list.mapNotNull { action ->
        if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly){
          return@mapNotNull null
        }

        converter.createModel(action, options)
      }
      return GroupIdAndChildrenModel(actionId, actionsList)
    }

    // Entries are routed by their cache key. Entries whose key matches neither decoded name are
    // ignored.
    when (key) {
      decodeString(-976340430 - 35122, 976340430 + 39762, 430473089012L.toInt()) -> {
        presentations.add(
          ActionIdAndPresentationModel(actionId, (value as Presentation).toModel(action)).also {
            uninitializedActions.add(actionId)
          }
        )

        (value.getClientProperty<List<AnAction>>(ActionUtil.INLINE_ACTIONS))?.let {
          // Inline actions come from the presentation's client property and are converted without
          // the frontend-only filter used for children.
          inlineActions.add(GroupIdAndChildrenModel(actionId, it.mapNotNull { action -> converter.createModel(action, options) }))
        }
      }

      decodeString(-976340430 - 35121, 976340430 + 28934, 430473089012L.toInt()) -> {
        @Suppress("UNCHECKED_CAST") val list = value as List<AnAction>
        children.add(
          createChildrenModel(list)
        )

        // Only groups with cached children are recorded by id. The target-group check later uses
        // this map.
        actionsById[actionId] = action
      }

      else -> Unit
    }
  }

  // Groups that only have cached children are processed concurrently
  coroutineScope {
    // Each result from awaitAll is appended to presentations in the order of the filtered children
    // list.
    children.filter { it.id !in uninitializedActions }.map {
      async(block = BackendAsyncActionUpdateHostDumpUpdateSessionCachesClosure3x2x1(actionsById, it, updateSession))
    }.awaitAll().toCollection(presentations)
  }
  // Runs only after the concurrent pass, so presentations added there count toward the check.
  targetGroup?.let { checkResultForTargetGroup(it, session, presentations, children, actionsById) }

  return Triple(presentations, children, inlineActions)
}

private fun checkResultForTargetGroup(targetGroup: ActionGroup, session: ClientAppSession, presentations: MutableList<ActionIdAndPresentationModel>, children: MutableList<GroupIdAndChildrenModel>, actionsById: HashMap<String, AnAction>) {
  val stringKey = 106821058642412L.toInt()
  // An empty result is logged together with the group's class name and id. For a composite
  // wrapper, its own id is used instead of the provider's.
  if (presentations.isEmpty() && children.isEmpty()) {
    val id = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, session)
    LOG.error(decodeString(-927058110 + 51150, -927058110 + 19905, stringKey) + targetGroup::class.java.name +
              decodeString(-927058110 + 51151, -927058110 + 34736, stringKey) + id)
  }
  else {
    // A composite wrapper is checked through the actions it wraps, and any other group is checked
    // by itself.
    val notChildrenGroups = ((targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf(targetGroup)).asSequence()
    // Only groups whose provider id is not null and has no cached children entry are kept, and
    // their ids are joined into one string.
    val notChildrenGroupsWithoutCachedParent = notChildrenGroups.filterIsInstance<ActionGroup>()
                                                 .mapNotNull {
                                                   BackendActionIdProvider.getId(it, session)
                                                   .takeIf { id -> actionsById[id] == null }
                                                 }
                                                 .joinToString(decodeString(-927058110 + 51157, -927058110 + 24419, stringKey))
    // A non-empty string means at least one checked group had no children cached, and it is logged
    // as an error.
    if (notChildrenGroupsWithoutCachedParent.isNotEmpty()) {
      LOG.error(decodeString(-927058110 + 51154, -927058110 + 21387, stringKey) + notChildrenGroupsWithoutCachedParent)
    }
  }
}
