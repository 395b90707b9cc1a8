/*
 * Builds the client-side model of the Alt+Enter intention popup from cached intentions and answers
 * the client's requests to run, preview or expand its items. createModel turns each supported
 * intention into an RdPopupMenuModelItem and registers it under a numeric id in itemsById and
 * actionsById. Later execute, preview and submenu requests find their targets through those same
 * maps. Submenus are built only when the client expands an item, and their entries get fresh ids
 * in the same maps. The companion object fills string tables in its initializer, and decodeString
 * reads them to build log messages.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.stringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import javax.swing.Icon

/**
 * Holds the state of one menu. Both maps only grow as items and submenus are converted, and no
 * shown code removes entries, so every id handed to the client stays resolvable while this
 * instance lives.
 */
class AltEnterMenu(private val session: ClientProjectSession, private val editor: Editor) {
  /**
   * Filled only for top-level items converted from CachedIntentions. Option actions, nested
   * children and submenu entries are absent, so expandSubmenu and the preview's fixOffset lookup
   * see only top-level ids.
   */
  private val itemsById = mutableMapOf<Int, IntentionActionWithTextCaching>()
  /**
   * Has an entry for every id ever issued, including nested children and submenu entries. This is
   * the map that execute and preview resolve against.
   */
  private val actionsById = mutableMapOf<Int, IntentionAction>()

  fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
    // Starts with an empty item list. The real items are set on the next lines, before the model
    // is marked prepared.
    val model = RdPopupMenuModel(emptyList(), RdDefaultPopupWindowContext(), null, true, true)
    val items = convertItems(cachedIntentions, session)
    model.items.set(RdPopupMenuModelItems(items, 0, 0))
    model.executeItem.setSuspendPreserveClientId(handler = AltEnterMenuCreateModelClosure(this))
    model.previewItem.setSuspendPreserveClientId(handler = AltEnterMenuCreateModelClosure2(this))
    // Reacts to every non-null expand request for as long as the lifetime is alive.
    model.expandSubmenu.viewNotNull(lifetime) { _, expand -> expandSubmenu(expand) }
    // Set only after the items and all handlers are attached, so a prepared model is complete.
    model.isPrepared.set(true)
    return model
  }

  /**
   * Answers the request by setting its submenu property. If the id is unknown, the request is only
   * logged and left unanswered.
   */
  private fun expandSubmenu(expand: RdExpandSubmenuRequest) {
    // Ids of nested children or of earlier submenu entries are not in itemsById, so expanding them
    // takes the debug branch.
    val action = itemsById[expand.expandedItem]
    if (action == null) {
      LOG.debug(decodeString(147978030 - 5520, -147978030 + 20783, 50414178155724L.toInt()) + expand.expandedItem)
      return
    }
    LOG.debug(decodeString(147978030 - 5550, 147978030 - 24226, 50414178155724L.toInt()) + expand.expandedItem)
    val submenu = RdPopupSubmenuModel(null, true, true)
    // Converts the option actions again under fresh ids. The same action can therefore sit in
    // actionsById twice: once as an inline child and once as a submenu entry.
    submenu.items.set(RdPopupMenuModelItems(convertItems(action.optionActions, session), 0, 0))
    submenu.executeItem.setSuspendPreserveClientId(handler = AltEnterMenuCreateModelClosure3x1(this))
    submenu.isPrepared.set(true)
    expand.submenu.set(submenu)
  }

  /**
   * Returns true for an unknown id and for a dead lifetime, project or editor. Returns false when
   * the action cannot run in the current dumb-mode context or no PSI file is found. Otherwise it
   * returns the result of the UI-interaction wrapper.
   */
  internal suspend fun Lifetime.executeItem(id: Int): Boolean {
    val item = actionsById[id] ?: return true
    // Runs before the liveness checks, so hints are hidden even when the call then bails out.
    HintManager.getInstance().hideAllHints()
    if (isNotAlive) return true
    if (session.project.isDisposed) return true
    if (editor.isDisposed) return true
    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(item)) return false
    // Documents are committed first, so the PSI file matches the editor text the action will work
    // on.
    val file = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      PsiUtilBase.getPsiFileInEditor(editor, session.project)
    } ?: return false
    return BackendFeelLuckyUiHelper.getInstance(session.appSession).executeWithUiInteractionMarker(IntentionActionFeelLuckyUiMarker.createToken(item)) {
      // Once invocation starts, cancellation of the surrounding coroutine cannot interrupt it
      // halfway through a change.
      Cancellation.withNonCancelableSection().use {
        ShowIntentionActionsHandler.chooseActionAndInvoke(file, editor, item, item.text)
      }
    }
  }

  /**
   * Makes the same stale-id, liveness and dumb-mode checks as executeItem, but every failure
   * yields null.
   */
  internal suspend fun Lifetime.previewItem(id: Int): RdIntentionPreviewInfo? {
    val action = actionsById[id] ?: return null
    HintManager.getInstance().hideAllHints()
    if (isNotAlive) return null
    if (session.project.isDisposed) return null
    if (editor.isDisposed) return null
    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) return null
    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val file = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null
      // Falls back to -1 for ids that are not top-level, such as nested children or submenu
      // entries.
      val fixOffset = itemsById[id]?.fixOffset ?: -1
      // Computes the preview inside the committed-documents read action, so it sees consistent
      // PSI.
      val info = IntentionPreviewComputable(session.project, action, file, editor, fixOffset).call()
      val rd = info.toRd()
      // The failure is logged only at trace level, and the message is built only when tracing is
      // on. The caller still just gets null.
      if (rd == null && LOG.isTraceEnabled) {
        val type = info::class.java.simpleName
        LOG.trace(decodeString(795988110 + 49976, -795988110 - 48315, 131511102557845L.toInt()) + type +
                  decodeString(795988110 + 49975, -795988110 - 46929, 131511102557845L.toInt()) + info)
      }
      return@constrainedReadAction rd
    }
  }

  /**
   * Walks allActions in its order. Unsupported actions are dropped before any id is issued, so
   * filtered actions consume no ids.
   */
  private fun convertItems(cachedIntentions: CachedIntentions, session: ClientProjectSession) =
    cachedIntentions.allActions
      .filter { isSupported(it.action, session) }
      .map { convertItem(it, cachedIntentions.getIcon(it), getKind(cachedIntentions, it), session) }

  /**
   * Checks are ordered and the first match wins. For example, an action in both errorFixes and
   * intentions becomes ErrorFix, and one in no group becomes Other.
   */
  private fun getKind(cachedIntentions: CachedIntentions, action: IntentionActionWithTextCaching): RdPopupMenuItemKind {
    if (action in cachedIntentions.errorFixes) return RdPopupMenuItemKind.ErrorFix
    if (action in cachedIntentions.inspectionFixes) return RdPopupMenuItemKind.InspectionFix
    if (action in cachedIntentions.intentions) return RdPopupMenuItemKind.Intention
    if (action in cachedIntentions.gutters) return RdPopupMenuItemKind.Gutter
    if (action in cachedIntentions.notifications) return RdPopupMenuItemKind.Notification
    return RdPopupMenuItemKind.Other
  }

  private fun getPriority(intention: IntentionAction): RdPopupMenuItemPriority? {
    // Unwraps delegates so the priority of the wrapped action is used. A non-PriorityAction yields
    // null, not NORMAL.
    val action = IntentionActionDelegate.unwrap(intention)
    return if (action !is PriorityAction) null else when (action.priority) {
      PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
      PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
      PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
      PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
      PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
    }
  }

  /**
   * Registers the item in both maps under one id. Its option actions then become inline children,
   * each with its own id, through doConvertItem.
   */
  private fun convertItem(item: IntentionActionWithTextCaching, icon: Icon?, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    val id = idCounter.incrementAndGet()
    itemsById[id] = item
    val intention = item.action
    actionsById[id] = intention
    val children = item.optionActions
    return doConvertItem(intention, id, icon, children, kind, session)
  }

  /**
   * Yields an action id only when the intention is also an AnAction that ActionManager knows.
   * Otherwise it yields null.
   */
  private fun tryGetActionId(intention: IntentionAction) = (intention as? AnAction)?.let { ActionManager.getInstance().getId(it) }

  /**
   * The controller session sees every action. Any other session has RunInspectionIntention entries
   * removed.
   */
  private fun isSupported(action: IntentionAction, projectSession: ClientProjectSession) = when {
    projectSession.isController -> true
    action is RunInspectionIntention -> false
    else -> true
  }

  /**
   * Children are converted with an empty child list, so inline nesting stops one level below a
   * top-level item.
   */
  private fun convertItems(intentions: List<IntentionAction>, session: ClientProjectSession) =
    intentions.filter { isSupported(it, session) }.map { convertItem(it, emptyList(), session) }

  private fun convertItem(intention: IntentionAction, children: List<IntentionAction>, session: ClientProjectSession): RdPopupMenuModelItem {
    // Only Iconable intentions get an icon, requested with flags 0. Such entries always get kind
    // Other, because they have no CachedIntentions group.
    val icon = (intention as? Iconable)?.getIcon(0)
    val id = idCounter.incrementAndGet()
    actionsById[id] = intention
    return doConvertItem(intention, id, icon, children, RdPopupMenuItemKind.Other, session)
  }

  private fun doConvertItem(intention: IntentionAction,
                            id: Int,
                            icon: Icon?,
                            children: List<IntentionAction>,
                            kind: RdPopupMenuItemKind,
                            session: ClientProjectSession): RdPopupMenuModelItem {
    // Display properties are sent only for CustomizableIntentionAction. Other actions send null.
    val customizableProperties =
      if (intention is CustomizableIntentionAction)
        RdCustomizableIntentionActionProperties(intention.isShowIcon,
                                                intention.isSelectable,
                                                intention.isShowSubmenu,
                                                intention.tooltipText)
      else null
    // The shortcut shown is the first string presentation of the action's shortcut set, or null
    // when there is none. Children are converted recursively here, which is what issues ids to the
    // inline child entries.
    return RdPopupMenuModelItem(
      id,
      icon?.toModel(),
      null,
      intention.text.toRichAttributedText(),
      IntentionActionWithTextCaching.getShortcutSet(intention)?.stringPresentation?.firstOrNull()?.toRichAttributedText(),
      tryGetActionId(intention),
      null,
      null,
      false,
      true,
      children.isNotEmpty(),
      false,
      convertItems(children, session),
      kind,
      getPriority(intention),
      customizableProperties
    )
  }

  companion object {

    /**
     * Holds the raw strings unpacked by the initializer, 19 slots. decodeCache, of the same size,
     * holds each string after decodeString has processed it.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(19)
    private val decodeCache: Array<String?> = arrayOfNulls(19)

    // Unpacks two length-prefixed, xor-masked segments into decodedStrings
    init {
      var index = 0
      var packed = ""
      var mask = 76
      var length = 7
      var pos = -1
      var secondSegment = false
      while (true) {
        pos++
        val chars = packed.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // The per-character key cycles every 7 positions and is combined with the running mask
          // of the current segment.
          val segmentMask = when (j % 7) {
            0 -> 12
            1 -> 40
            2 -> 45
            3 -> 121
            4 -> 86
            5 -> 14
            else -> 90
          }
          chars[j] = (chars[j].code xor (mask xor segmentMask)).toChar()
        }
        decodedStrings[index++] = String(chars).intern()
        pos += length
        // The character right after a segment gives the length of the next segment. When the data
        // is used up, the loop either ends or moves to the second segment.
        if (pos < packed.length) {
          length = packed[pos].code
          continue
        }
        if (secondSegment) break
        // Switches to the second segment with its own starting length and mask, and resets pos so
        // the next read starts at index 0.
        packed = ""
        length = 31
        pos = -1
        mask = 105
        secondSegment = true
      }
    }

    // Decodes and caches the string selected by the given keys
    private fun decodeString(indexKey: Int, maskKey: Int, methodKey: Int): String {
      // Mixes the call's keys with a constant and keeps the low 16 bits. The result must fall
      // within the 19 slots of both arrays.
      val index = (indexKey xor methodKey xor 0xffffdd42.toInt()) and 0xffff
      // Each index is processed once. Later calls with keys that map to the same index return the
      // cached string.
      if (decodeCache[index] == null) {
        val chars = decodedStrings[index]!!.toCharArray()
        // The low byte of the first character selects a table entry, which is subtracted from both
        // starting masks.
        val table = substitutionTable[chars[0].code and 255]
        val maskBase = maskKey xor methodKey
        var evenMask = (maskBase and 255) - table
        // Wraps a negative difference back into 0..255.
        if (evenMask < 0) evenMask += 256
        var oddMask = ((maskBase and 0xffff) ushr 8) - table
        if (oddMask < 0) oddMask += 256
        for (position in chars.indices) {
          val cur = chars[position]
          // Even and odd positions use separate rolling masks. After each character, its mask is
          // rotated right by 3 within 8 bits and mixed with the decoded character, so every output
          // depends on the earlier characters of the same parity.
          if (position % 2 == 0) {
            chars[position] = (evenMask xor cur.code).toChar()
            evenMask = ((evenMask ushr 3) or (evenMask shl 5) xor chars[position].code) and 255
          } else {
            chars[position] = (oddMask xor cur.code).toChar()
            oddMask = ((oddMask ushr 3) or (oddMask shl 5) xor chars[position].code) and 255
          }
        }
        decodeCache[index] = String(chars).intern()
      }
      return decodeCache[index]!!
    }

    /**
     * Used only by decodeString and indexed by a value in 0..255.
     */
    private val substitutionTable: IntArray = intArrayOf(
      133,
      238,
      215,
      232,
      184,
      206,
      65,
      93,
      61,
      33,
      134,
      132,
      191,
      64,
      102,
      2,
      194,
      131,
      210,
      145,
      236,
      186,
      52,
      207,
      88,
      139,
      37,
      101,
      9,
      246,
      211,
      34,
      114,
      115,
      248,
      26,
      250,
      128,
      113,
      148,
      245,
      80,
      79,
      233,
      118,
      231,
      193,
      49,
      27,
      46,
      235,
      225,
      14,
      13,
      21,
      164,
      97,
      62,
      201,
      6,
      173,
      179,
      77,
      85,
      69,
      91,
      230,
      171,
      249,
      130,
      146,
      202,
      76,
      110,
      107,
      39,
      73,
      143,
      106,
      237,
      22,
      175,
      209,
      178,
      149,
      17,
      240,
      151,
      147,
      226,
      214,
      63,
      3,
      234,
      172,
      218,
      122,
      92,
      119,
      57,
      75,
      252,
      160,
      255,
      220,
      36,
      116,
      161,
      24,
      90,
      155,
      181,
      94,
      219,
      137,
      198,
      187,
      242,
      35,
      136,
      188,
      51,
      96,
      169,
      109,
      83,
      253,
      125,
      16,
      142,
      105,
      174,
      241,
      190,
      70,
      56,
      1,
      154,
      124,
      196,
      222,
      60,
      72,
      41,
      205,
      111,
      200,
      12,
      163,
      81,
      157,
      129,
      98,
      213,
      127,
      223,
      195,
      180,
      192,
      176,
      141,
      45,
      123,
      82,
      43,
      199,
      243,
      95,
      67,
      47,
      4,
      28,
      58,
      15,
      217,
      156,
      162,
      159,
      66,
      221,
      168,
      228,
      135,
      150,
      74,
      170,
      54,
      251,
      20,
      167,
      158,
      87,
      44,
      18,
      216,
      19,
      126,
      197,
      117,
      185,
      227,
      50,
      104,
      244,
      23,
      165,
      239,
      40,
      208,
      7,
      31,
      8,
      152,
      5,
      229,
      59,
      103,
      89,
      182,
      108,
      0,
      100,
      121,
      138,
      99,
      48,
      254,
      86,
      140,
      78,
      112,
      144,
      11,
      53,
      224,
      32,
      84,
      30,
      166,
      153,
      71,
      212,
      29,
      177,
      247,
      203,
      183,
      204,
      68,
      38,
      120,
      42,
      25,
      189,
      10,
      55,
    )
  }
}
