/*
 * Decides which Swing components in a backend window get bound as local BeControl models, then
 * does the binding. accept filters candidates. Components marked as well controllable, consoles,
 * editors that pass several window and nesting checks, and browser panels are taken with their
 * subtree skipped; everything else is refused. bind turns an accepted component into a BeControl
 * tracked for the given lifetime, switches off backend painting of its editors for that same
 * lifetime, and returns the component that hosts it. Log messages come from a string table in the
 * companion object, decoded lazily and cached.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

internal class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {
  companion object {
    // per-character keys used while unpacking the encoded string table
    private val segmentKeys = intArrayOf(101, 50, 73, 6, 108, 116, 65)

    // start offsets for decoding a table entry, chosen by its first character
    private val charShifts = intArrayOf(
      87, 245, 96, 249, 84, 89, 18, 15, 52, 28,
      76, 169, 65, 16, 152, 128, 255, 234, 219, 104,
      114, 24, 150, 42, 85, 228, 188, 222, 48, 206,
      229, 100, 112, 218, 63, 94, 251, 77, 54, 238,
      1, 175, 126, 216, 248, 232, 176, 134, 49, 19,
      122, 242, 79, 208, 86, 193, 37, 73, 243, 116,
      214, 231, 26, 57, 224, 125, 120, 172, 233, 4,
      182, 102, 160, 194, 170, 253, 164, 82, 215, 10,
      174, 124, 92, 69, 141, 103, 108, 156, 121, 107,
      66, 158, 50, 147, 61, 78, 60, 47, 32, 119,
      23, 109, 97, 27, 135, 173, 202, 163, 56, 244,
      9, 225, 81, 41, 106, 148, 239, 88, 159, 217,
      20, 161, 146, 90, 140, 11, 149, 68, 7, 133,
      101, 113, 33, 166, 59, 179, 6, 64, 226, 55,
      190, 153, 8, 99, 67, 3, 74, 115, 91, 186,
      31, 35, 110, 230, 151, 200, 22, 132, 210, 138,
      196, 131, 105, 209, 183, 39, 235, 250, 5, 203,
      136, 167, 53, 83, 71, 201, 137, 70, 223, 181,
      157, 221, 198, 177, 213, 72, 129, 44, 98, 34,
      30, 220, 192, 93, 162, 142, 143, 207, 252, 180,
      205, 185, 13, 165, 199, 51, 241, 254, 139, 58,
      191, 62, 187, 95, 127, 227, 111, 155, 17, 118,
      25, 197, 144, 14, 80, 2, 171, 154, 195, 246,
      204, 43, 38, 247, 29, 46, 189, 212, 237, 45,
      236, 117, 123, 178, 21, 211, 36, 75, 130, 0,
      168, 240, 40, 184, 12, 145
    )

    /**
     * Built once when the companion is initialised; decodedStrings has the same 15 slots and
     * caches the decoded form of each entry by the same index.
     */
    private val encodedStrings: Array<String?> = unpackStringTable()
    private val decodedStrings = arrayOfNulls<String>(15)

    private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)

    // each packed source holds length-prefixed segments; the first segment length is given
    private fun unpackStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(15)
      var count = 0
      // Each source is (packed data, length of its first segment, mask), and every segment becomes
      // the next table slot in order.
      for ((data, firstLength, mask) in listOf(Triple("", 14, 37), Triple("", 2, 74))) {
        var offset = 0
        var length = firstLength
        while (true) {
          val chars = data.substring(offset, offset + length).toCharArray()
          for (i in chars.indices) {
            // The per-character key is the source mask XORed with segmentKeys[i % 7], so it
            // repeats every seven characters and restarts at index 0 in each segment.
            chars[i] = (chars[i].code xor (mask xor segmentKeys[i % 7])).toChar()
          }
          table[count++] = String(chars).intern()
          offset += length
          if (offset >= data.length) break
          // The character right after a segment holds the next segment's length, so offset is
          // advanced past it before the next substring.
          length = data[offset].code
          offset++
        }
      }
      return table
    }

    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // The id, seed and constant must XOR to a value from 0 to 14, since both tables have 15
      // slots; the caller passes the matching triple.
      val index = (id xor seed xor 0x1d1d) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The start shift is looked up from the low byte of the entry's first character, so
        // different entries start from different keys.
        val shift = charShifts[chars[0].code and 0xff]
        val mixed = key xor seed
        // Even and odd positions use separate keys taken from the low and second bytes of key xor
        // seed, wrapped into 0..255; for example a low byte of 10 with shift 245 gives 10 - 245 +
        // 256 = 21.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character its key is rotated right by three bits within a byte and XORed
            // with the decoded character; a key of 1 rotates to 32.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and stored, so each entry is decoded only on its first request.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
    val editor: EditorImpl = component.editor
    // Editors that are forbidden, diff editors, editors in settings-host windows, editors in modal
    // window chains and editors nested inside a scroll pane are left unbound.
    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) return false
    if (editor.editorKind == EditorKind.DIFF) return false
    // windows hosting settings are marked with a client property on their root pane
    val rootPane = ((adapter.window as? RootPaneContainer)?.rootPane)
    if (rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) return false
    // Checks the adapter's window and its whole owner chain, so an ordinary window owned by a
    // modal dialog is also rejected.
    if (isWindowOrItsAncestorModal(adapter.window)) return false
    if (isInsideScrollPane(component.editor.component)) return false
    return true
  }

  private fun shouldAcceptComponent(component: JComponent): Boolean =
    !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)

  private fun isInsideScrollPane(component: Component): Boolean {
    // Walks parent links from the component up to the root and reports whether any ancestor is a
    // JScrollPane.
    return TreeTraverse.pathToRoot(component) { c -> c.parent }.any { it is JScrollPane }
  }

  override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
    // Checks run in order and the first match wins, so a component flagged as well controllable is
    // accepted before any type-specific rule applies.
    if (RemoteTransferUIManager.isWellBeControlizable(component)) return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    if (component is ConsoleViewImpl && shouldAcceptComponent(component)) return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    if (component is EditorComponentImpl && shouldAcceptEditor(component, adapter)) return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    if (component is JBCefBrowser.MyPanel) return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    return LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
  }

  override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {
    val session = adapter.session
    // Without a session the component cannot be tracked, so the error is logged with the adapter
    // and null means no binding.
    if (session == null) {
      logger.error(decodeString(1771870930, -1771893723, 10292513507272L.toInt()) + adapter)
      return null
    }
    // The model stays tied to the given lifetime, so its tracking ends when the binding's lifetime
    // ends.
    val beControlModel: BeControl = (component as Component).toBeModel(
      TrackOptions(session, context = BeConversionContext.LUX),
      lifetime
    )
    // Runs after conversion and with the same lifetime, so backend painting resumes exactly when
    // the binding goes away.
    suppressPainting(component, lifetime)

    val hostComponent: JComponent = getHostComponent(component)
    return LuxBackendLocalBinder.BindingInfo(LxLocalBeControl(beControlModel), hostComponent)
  }

  /**
   * Suppresses painting of the editors of a component on backend while the lifetime is alive.
   */
  private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
    // when takes the first matching branch, so the LanguageConsoleImpl case must stay above
    // ConsoleViewImpl to have both of its editors suppressed.
    when (component) {
      is EditorComponentImpl -> suppressEditorPainting(component.editor, lifetime)
      is LanguageConsoleImpl -> {
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
        suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
      }
      is ConsoleViewImpl -> {
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
      }
      is JBCefBrowser.MyPanel -> {
        // browser panels are left as they are
      }
      else -> {
        // Any other accepted type only gets a warning, and its painting is left unchanged.
        logger.warn(decodeString(511847790, 511852491, 2259664646264L.toInt()) + component)
      }
    }
  }

  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    // bracketIfAlive runs the first block now only if the lifetime is still alive and the second
    // block when it terminates, so suppression is always undone.
    lifetime.bracketIfAlive({
      editor.suppressPainting(true)
    }, {
      editor.suppressPainting(false)
    })
  }

  private fun getHostComponent(component: JComponent): JComponent {
    if (component is EditorComponentImpl) {
      // an editor is hosted by its scroll pane
      return component.editor.scrollPane
    }

    return component
  }

  private fun isWindowOrItsAncestorModal(window: Window): Boolean {
    // Recurses through window owners until it finds a modal Dialog or reaches a window with no
    // owner.
    if (window is Dialog && window.isModal) return true
    val owner = window.owner ?: return false
    return isWindowOrItsAncestorModal(owner)
  }
}
