/*
 * Shows a warning header on tool windows whose backend mode is unsupported while the project has
 * followers, and lets a user dismiss it per tool window. The init block wires three triggers: a
 * tool-window-shown listener, a watch on the followers collection, and a watch on the
 * session-enabled flag. A local isShown flag is threaded through onFollowersChanged, so
 * notifications are added or removed only when followers appear or disappear. Dismissal is
 * recorded as the KEY client property on a tool window decorator, and onSessionDisabled clears it.
 * The key name and message keys are built from an encoded string table during companion
 * initialization and cached.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * Construction needs a local client session for the project, because init dereferences it with !!.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    // Per-position XOR keys used when unpacking the string table
    private val UNPACK_KEYS = intArrayOf(56, 61, 72, 44, 7, 113, 41)

    // Initial key offset chosen by the first character of an encoded string
    private val KEY_OFFSETS = intArrayOf(
      70, 204, 112, 85, 226, 238, 123, 239, 34, 72,
      17, 146, 130, 28, 25, 234, 172, 81, 211, 27,
      229, 168, 43, 79, 117, 76, 77, 193, 175, 75,
      51, 20, 101, 135, 9, 149, 176, 213, 179, 124,
      191, 83, 169, 209, 69, 155, 42, 248, 15, 129,
      10, 113, 208, 121, 66, 71, 230, 249, 19, 58,
      126, 24, 222, 95, 141, 231, 220, 29, 59, 134,
      153, 57, 218, 177, 173, 244, 161, 32, 236, 142,
      111, 219, 40, 50, 68, 36, 39, 133, 163, 118,
      160, 186, 147, 41, 4, 45, 237, 217, 185, 110,
      97, 54, 184, 245, 3, 156, 228, 33, 2, 37,
      109, 243, 82, 139, 84, 174, 154, 11, 223, 5,
      88, 152, 151, 235, 64, 60, 162, 132, 232, 241,
      183, 143, 170, 202, 16, 125, 80, 56, 102, 148,
      242, 94, 225, 65, 166, 26, 18, 203, 114, 48,
      22, 165, 188, 252, 78, 136, 93, 62, 0, 247,
      187, 128, 144, 6, 205, 74, 122, 91, 250, 190,
      224, 227, 30, 8, 210, 90, 167, 38, 137, 201,
      159, 104, 164, 233, 53, 55, 215, 180, 31, 197,
      131, 96, 47, 105, 254, 108, 189, 207, 246, 200,
      138, 194, 63, 199, 87, 12, 44, 178, 46, 98,
      49, 21, 171, 221, 103, 182, 140, 119, 195, 92,
      120, 73, 52, 7, 106, 13, 251, 127, 212, 116,
      61, 253, 23, 240, 14, 115, 1, 216, 192, 86,
      89, 198, 196, 206, 158, 35, 99, 214, 255, 181,
      100, 107, 67, 157, 150, 145
    )

    /**
     * Companion initializers run in textual order, so both arrays must be declared before KEY,
     * whose initializer calls decodeString and reads them.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * A true value on a decorator means the user closed the notification there, so addNotification
     * skips that tool window until onSessionDisabled removes the mark.
     */
    val KEY: Key<Boolean> = Key.create(decodeString(-1284272302, 1284249146, 55780024535877L.toInt()))

    /**
     * Splits the packed segments into the encoded string table. Each segment is a sequence of chunks,
     * every chunk after the first preceded by a character holding its length.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(8)
      var count = 0
      // Each triple gives the packed text, the length of its first chunk, and a mask that is mixed
      // with the position key for that segment.
      for ((packed, firstLength, mask) in listOf(Triple("", 7, 32), Triple("", 30, 54))) {
        var position = 0
        var chunkLength = firstLength
        while (true) {
          val chars = packed.substring(position, position + chunkLength).toCharArray()
          for (j in chars.indices) {
            // The key depends on the position within the chunk; for example, j = 8 with mask 32
            // uses UNPACK_KEYS[1] = 61, and 32 xor 61 = 29.
            chars[j] = (chars[j].code xor (mask xor UNPACK_KEYS[j % 7])).toChar()
          }
          // count runs across both segments, so all chunks together fill one table of eight slots.
          strings[count++] = String(chars).intern()
          position += chunkLength
          if (position >= packed.length) break
          // The character after a chunk holds the next chunk's length as its code, and it is
          // skipped before reading.
          chunkLength = packed[position].code
          position++
        }
      }
      return strings
    }

    /** Decodes and caches an entry of the encoded string table. */
    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // The identifiers combine with the salt into a table index, and only the low 16 bits are
      // kept; the index must land inside the eight-entry table.
      val index = (id xor salt xor 0xffffc411.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The first encoded character selects the starting offset from a 256-entry permutation.
      val offset = KEY_OFFSETS[chars[0].code and 0xff]
      val mixed = seed xor salt
      // The even key comes from the low byte of seed xor salt and the odd key from the next byte,
      // each wrapped into 0..255; for example, low byte 10 with offset 70 gives -60, which becomes
      // 196.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and then mixed with the character just
          // decoded; for example, key 1 rotates to 32. Each character therefore depends on the
          // previous decoded character of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }

  init {
    val connection = project.messageBus.connect()

    // This throws if the project has no local client session.
    val projectSession =
      ClientSessionsManager.getProjectSession(project, ClientId.localId)!!

    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Shown tool windows are annotated only while someone is following.
        if (!hasFollowers()) return

        val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, projectSession)
        if (backendToolWindowMode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // The lambda captures this variable, so it persists across callbacks and records whether
    // notifications are currently in place.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      isShown = onFollowersChanged(isShown, projectSession)
    }

    // When the session turns off, dismissal marks are cleared so a later session shows the
    // notifications again.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime, ::onSessionDisabled)
  }

  private fun hasFollowers(): Boolean = UserManager.getInstance(project).followers.isNotEmpty()

  private fun addNotification(window: ToolWindow) {
    // Tool windows whose content has not been created yet are left alone.
    if (window.contentManagerIfCreated == null) return
    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return

    val currentHeaderComponent = if (ClientProperty.get(decorator, KEY) == true) {
      // The user does not want to see the notification anymore
      return
    }
    else {
      decorator.headerComponent
    }
    // A header is set only if none exists, so an existing header of another kind is never
    // replaced.
    if (currentHeaderComponent == null) {
      val notification = MyNotification()
      notification.text = CodeWithMeBackendBundle.message(decodeString(-272921478, -272914439, 107829721843817L.toInt()))
      notification.toolTipText = CodeWithMeBackendBundle.message(decodeString(-272921477, -272899660, 107829721843817L.toInt()))
      // The close action first checks that the header is still this panel, then records the
      // dismissal and clears the header.
      notification.setCloseAction {
        val headerComponent = decorator.headerComponent
        if (headerComponent is MyNotification) {
          ClientProperty.put(decorator, KEY, true)
          decorator.headerComponent = null
        }
      }
      decorator.headerComponent = notification
    }
  }

  private fun removeNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return
    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return

    // Only this class's own panel is removed, and other header components stay.
    if (decorator.headerComponent !is MyNotification) return

    decorator.headerComponent = null
  }

  /**
   * Shows notifications on unsupported tool windows when followers appear and removes them
   * when the last follower leaves. Returns whether the notifications are shown afterwards.
   */
  private fun onFollowersChanged(isShown: Boolean, projectSession: com.intellij.openapi.client.ClientProjectSession): Boolean {
    // For example, when the followers go from none to one with isShown false, notifications are
    // added and true is returned. A second follower returns true early without adding again. When
    // the last follower leaves, the notifications are removed and false is returned.
    val hasFollowers = hasFollowers()
    if (hasFollowers) {
      if (isShown) return true
      val manager = ToolWindowManager.getInstance(project)
      manager.toolWindowIds.forEach {
        val toolWindow = manager.getToolWindow(it) ?: return@forEach

        val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(it, projectSession)
        if (backendToolWindowMode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
      return true
    }
    else {
      if (!isShown) return false
      val manager = ToolWindowManager.getInstance(project)
      manager.toolWindowIds.forEach {
        val toolWindow = manager.getToolWindow(it) ?: return@forEach
        removeNotification(toolWindow)
      }
      return false
    }
  }

  /**
   * Only the dismissal marks are removed here; any notification headers still shown stay in place.
   */
  private fun onSessionDisabled(lifetime: Lifetime) {
    val manager = ToolWindowManager.getInstance(project)
    for (id in manager.toolWindowIds) {
      val toolWindow = manager.getToolWindow(id) ?: continue
      if (toolWindow.contentManagerIfCreated == null) continue
      val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
      ClientProperty.remove(decorator, KEY)
    }
  }

  /**
   * Having a dedicated subtype lets the header checks tell this notification apart from any other
   * header component.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
