/*
 * Keeps a registry of Lux component adapters on the remote-development host, finds them by id or
 * by window, and binds them to the controller connection once one exists. luxifyComponent moves a
 * Swing component out of its parent into a new host window (a dialog or a plain window), leaves a
 * placeholder panel behind, and hands the work of undoing both to the caller's lifetime. register
 * fills the id and window maps, and attachConnection later binds every registered adapter that was
 * created before a controller connected. UI settings and look-and-feel events refresh the
 * adapters' windows. Log texts and client-property keys come from packed string tables in the
 * companion that are decoded on first use and then cached.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettingsListener
import com.intellij.idea.AppMode
import com.intellij.openapi.MnemonicHelper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame
import com.intellij.ui.components.JBLabel
import com.intellij.util.IJSwingUtilities
import com.intellij.util.application
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxWindowRef
import com.jetbrains.rd.platform.codeWithMe.lux.LuxImageCache
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.ui.bindable.showingProperty
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxDialogAdapter
import com.jetbrains.rdserver.lux.adapter.LuxFrameAdapter
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.awt.LuxHostPanelDialog
import com.jetbrains.rdserver.lux.awt.LuxHostPanelWindow
import com.jetbrains.rdserver.lux.awt.LuxWindowWithAdapter
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.RootPaneContainer
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * An application-level service, fetched through getInstance; its subscriptions and coroutines are
 * tied to the lifetime that LifetimedService provides.
 */
@Service
class LuxHostService : LifetimedService() {
  /**
   * Holds the two packed string tables, their decode caches and getInstance; both tables are
   * filled when the companion is first initialized.
   */
  companion object {
    // Packed string table of the service, unpacked once on class initialization
    private val encryptedStrings: Array<String?> = run {
      // The table is read in segments. The first segment's length is fixed here, and each later
      // length is the code of the character that follows the previous segment, which the
      // position++ at the top of the loop then skips.
      val strings = arrayOfNulls<String>(51)
      var count = 0
      var data = ""
      var length = data.length
      var segmentLength = 16
      var position = -1
      var mask = 97
      var secondChunk = false
      while (true) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // The shift repeats every seven characters and is XORed with the current mask; for
          // example index 9 gives 9 % 7 = 2, so with mask 97 that character is XORed with 97 xor 2
          // = 99.
          val shift = when (index % 7) { 0 -> 103; 1 -> 74; 2 -> 2; 3 -> 89; 4 -> 19; 5 -> 10; else -> 113 }
          chars[index] = (chars[index].code xor (mask xor shift)).toChar()
          index++
        } while (index < chars.size)
        // Entries are stored in the order they are read, so the order of segments fixes each
        // string's index in the table.
        strings[count++] = String(chars).intern()
        position += segmentLength
        // While characters remain, the character at position gives the next segment's length;
        // otherwise the current chunk is finished.
        if (position < length) {
          segmentLength = data[position].code
          continue
        }
        // The loop stops only after the second chunk has run out, so both chunks fill the same
        // 51-slot array.
        if (secondChunk) break
        // The table is stored in two chunks with different masks
        secondChunk = true
        data = ""
        length = data.length
        segmentLength = 30
        position = -1
        mask = 51
      }
      strings
    }
    /**
     * Runs parallel to encryptedStrings; a slot stays null until decryptString first asks for it.
     */
    private val decryptedStrings = arrayOfNulls<String>(51)

    // Packed string table used by getInstance
    private val companionEncryptedStrings: Array<String?> = run {
      val strings = arrayOfNulls<String>(3)
      var count = 0
      val data = ""
      val length = data.length
      var segmentLength = 20
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          val shift = when (index % 7) { 0 -> 34; 1 -> 48; 2 -> 25; 3 -> 43; 4 -> 116; 5 -> 40; else -> 35 }
          chars[index] = (chars[index].code xor (87 xor shift)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < length) {
          segmentLength = data[position].code
          continue
        }
        break
      }
      strings
    }
    private val companionDecryptedStrings = arrayOfNulls<String>(3)

    /**
     * Looks up the application-level instance; if the platform returns none, it throws a
     * RuntimeException whose message holds the class name, its class loader and the current client
     * id, which helps tell apart class-loader mismatches.
     */
    @JvmStatic
    fun getInstance(): LuxHostService {
      // Only the low 32 bits of this key reach the decoder, through toInt.
      val stringKey = 83896422842216L
      val serviceClass = LuxHostService::class.java
      val service = ApplicationManager.getApplication().getService(serviceClass)
      if (service == null) {
        throw RuntimeException(decryptCompanionString(1468302796, -1468323669, stringKey.toInt()) + serviceClass.name +
                               decryptCompanionString(1468302797, 1468333210, stringKey.toInt()) + serviceClass.classLoader +
                               decryptCompanionString(1468302798, 1468302510, stringKey.toInt()) + ClientId.currentOrNull + ')')
      }
      return service
    }

    // Decodes an entry of the service string table and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The slot comes from id xor key xor 0x325a, cut to 16 bits; each caller's id and key must
      // land within 0..50, or the array access throws.
      val index = (id xor key xor 0x325a) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first character picks an offset from this fixed table; the
        // else branch covers only 255.
        val offset = when (chars[0].code and 0xff) {
          0 -> 13; 1 -> 118; 2 -> 148; 3 -> 255; 4 -> 4; 5 -> 3; 6 -> 131; 7 -> 52
          8 -> 157; 9 -> 174; 10 -> 207; 11 -> 229; 12 -> 68; 13 -> 38; 14 -> 44; 15 -> 106
          16 -> 171; 17 -> 249; 18 -> 11; 19 -> 50; 20 -> 128; 21 -> 169; 22 -> 61; 23 -> 91
          24 -> 163; 25 -> 49; 26 -> 10; 27 -> 84; 28 -> 252; 29 -> 227; 30 -> 53; 31 -> 73
          32 -> 239; 33 -> 134; 34 -> 114; 35 -> 226; 36 -> 25; 37 -> 94; 38 -> 197; 39 -> 242
          40 -> 165; 41 -> 192; 42 -> 254; 43 -> 98; 44 -> 181; 45 -> 167; 46 -> 2; 47 -> 199
          48 -> 187; 49 -> 238; 50 -> 237; 51 -> 224; 52 -> 173; 53 -> 83; 54 -> 20; 55 -> 133
          56 -> 175; 57 -> 120; 58 -> 177; 59 -> 185; 60 -> 198; 61 -> 47; 62 -> 129; 63 -> 32
          64 -> 243; 65 -> 230; 66 -> 168; 67 -> 139; 68 -> 211; 69 -> 145; 70 -> 138; 71 -> 17
          72 -> 43; 73 -> 215; 74 -> 64; 75 -> 152; 76 -> 160; 77 -> 172; 78 -> 228; 79 -> 62
          80 -> 107; 81 -> 143; 82 -> 183; 83 -> 186; 84 -> 104; 85 -> 41; 86 -> 95; 87 -> 201
          88 -> 161; 89 -> 205; 90 -> 18; 91 -> 214; 92 -> 209; 93 -> 194; 94 -> 147; 95 -> 246
          96 -> 208; 97 -> 162; 98 -> 119; 99 -> 16; 100 -> 86; 101 -> 80; 102 -> 29; 103 -> 137
          104 -> 31; 105 -> 189; 106 -> 21; 107 -> 99; 108 -> 74; 109 -> 122; 110 -> 75; 111 -> 190
          112 -> 92; 113 -> 234; 114 -> 223; 115 -> 235; 116 -> 141; 117 -> 236; 118 -> 176; 119 -> 55
          120 -> 39; 121 -> 202; 122 -> 27; 123 -> 97; 124 -> 124; 125 -> 178; 126 -> 206; 127 -> 7
          128 -> 51; 129 -> 77; 130 -> 26; 131 -> 100; 132 -> 135; 133 -> 109; 134 -> 108; 135 -> 56
          136 -> 142; 137 -> 117; 138 -> 132; 139 -> 121; 140 -> 103; 141 -> 59; 142 -> 253; 143 -> 231
          144 -> 195; 145 -> 9; 146 -> 78; 147 -> 112; 148 -> 88; 149 -> 63; 150 -> 140; 151 -> 216
          152 -> 37; 153 -> 60; 154 -> 127; 155 -> 46; 156 -> 33; 157 -> 126; 158 -> 150; 159 -> 193
          160 -> 203; 161 -> 146; 162 -> 166; 163 -> 48; 164 -> 188; 165 -> 222; 166 -> 24; 167 -> 101
          168 -> 179; 169 -> 34; 170 -> 151; 171 -> 196; 172 -> 67; 173 -> 233; 174 -> 36; 175 -> 113
          176 -> 96; 177 -> 244; 178 -> 184; 179 -> 125; 180 -> 54; 181 -> 89; 182 -> 170; 183 -> 225
          184 -> 153; 185 -> 232; 186 -> 251; 187 -> 154; 188 -> 220; 189 -> 19; 190 -> 159; 191 -> 250
          192 -> 42; 193 -> 90; 194 -> 240; 195 -> 28; 196 -> 217; 197 -> 130; 198 -> 158; 199 -> 23
          200 -> 6; 201 -> 164; 202 -> 156; 203 -> 248; 204 -> 87; 205 -> 149; 206 -> 8; 207 -> 116
          208 -> 15; 209 -> 136; 210 -> 102; 211 -> 241; 212 -> 213; 213 -> 70; 214 -> 245; 215 -> 219
          216 -> 30; 217 -> 110; 218 -> 65; 219 -> 182; 220 -> 69; 221 -> 105; 222 -> 1; 223 -> 123
          224 -> 144; 225 -> 76; 226 -> 111; 227 -> 85; 228 -> 115; 229 -> 35; 230 -> 221; 231 -> 204
          232 -> 57; 233 -> 45; 234 -> 79; 235 -> 22; 236 -> 212; 237 -> 66; 238 -> 40; 239 -> 12
          240 -> 0; 241 -> 200; 242 -> 82; 243 -> 81; 244 -> 58; 245 -> 247; 246 -> 5; 247 -> 72
          248 -> 14; 249 -> 210; 250 -> 155; 251 -> 180; 252 -> 93; 253 -> 218; 254 -> 191
          else -> 71
        }
        // Two starting masks are derived from seed xor key: the low byte for even positions and
        // the second byte for odd ones, each minus the offset. A negative result is wrapped into
        // 0..255, so 10 - 13 = -3 becomes 253.
        val mixed = seed xor key
        var evenMask = (mixed and 0xff) - offset
        if (evenMask < 0) evenMask += 256
        var oddMask = ((mixed and 0xffff) ushr 8) - offset
        if (oddMask < 0) oddMask += 256
        // Each parity keeps its own rolling mask. After a character is decoded, its mask is
        // rotated right by 3 within 8 bits and XORed with that decoded character, so 1 becomes 32
        // before mixing, and every character depends on the earlier characters of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Each slot is decoded at most once and is returned from the cache after that.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    // Decodes an entry of the getInstance string table and caches the result
    private fun decryptCompanionString(id: Int, seed: Int, key: Int): String {
      // Uses the same scheme as decryptString with its own constant and offset table; the result
      // must land in 0..2 for the three-entry companion table.
      val index = (id xor key xor 0xffffbaa4.toInt()) and 0xffff
      if (companionDecryptedStrings[index] == null) {
        val chars = companionEncryptedStrings[index]!!.toCharArray()
        val offset = when (chars[0].code and 0xff) {
          0 -> 129; 1 -> 180; 2 -> 165; 3 -> 202; 4 -> 30; 5 -> 60; 6 -> 184; 7 -> 4
          8 -> 112; 9 -> 185; 10 -> 159; 11 -> 253; 12 -> 126; 13 -> 70; 14 -> 24; 15 -> 119
          16 -> 88; 17 -> 127; 18 -> 61; 19 -> 239; 20 -> 94; 21 -> 213; 22 -> 219; 23 -> 20
          24 -> 22; 25 -> 57; 26 -> 76; 27 -> 11; 28 -> 196; 29 -> 6; 30 -> 103; 31 -> 96
          32 -> 220; 33 -> 19; 34 -> 226; 35 -> 179; 36 -> 86; 37 -> 27; 38 -> 205; 39 -> 9
          40 -> 136; 41 -> 198; 42 -> 204; 43 -> 28; 44 -> 209; 45 -> 195; 46 -> 43; 47 -> 212
          48 -> 193; 49 -> 13; 50 -> 252; 51 -> 251; 52 -> 1; 53 -> 175; 54 -> 121; 55 -> 51
          56 -> 52; 57 -> 99; 58 -> 7; 59 -> 230; 60 -> 221; 61 -> 138; 62 -> 132; 63 -> 223
          64 -> 45; 65 -> 233; 66 -> 248; 67 -> 74; 68 -> 157; 69 -> 201; 70 -> 69; 71 -> 31
          72 -> 137; 73 -> 210; 74 -> 241; 75 -> 113; 76 -> 148; 77 -> 80; 78 -> 18; 79 -> 108
          80 -> 168; 81 -> 156; 82 -> 90; 83 -> 246; 84 -> 161; 85 -> 236; 86 -> 228; 87 -> 65
          88 -> 109; 89 -> 104; 90 -> 75; 91 -> 229; 92 -> 85; 93 -> 208; 94 -> 167; 95 -> 107
          96 -> 21; 97 -> 84; 98 -> 225; 99 -> 59; 100 -> 141; 101 -> 62; 102 -> 243; 103 -> 26
          104 -> 166; 105 -> 42; 106 -> 216; 107 -> 218; 108 -> 92; 109 -> 46; 110 -> 36; 111 -> 227
          112 -> 64; 113 -> 5; 114 -> 117; 115 -> 203; 116 -> 47; 117 -> 169; 118 -> 189; 119 -> 48
          120 -> 23; 121 -> 93; 122 -> 200; 123 -> 194; 124 -> 237; 125 -> 35; 126 -> 178; 127 -> 177
          128 -> 163; 129 -> 242; 130 -> 170; 131 -> 29; 132 -> 118; 133 -> 174; 134 -> 188; 135 -> 151
          136 -> 34; 137 -> 77; 138 -> 73; 139 -> 131; 140 -> 83; 141 -> 63; 142 -> 67; 143 -> 2
          144 -> 250; 145 -> 0; 146 -> 190; 147 -> 149; 148 -> 81; 149 -> 192; 150 -> 114; 151 -> 37
          152 -> 105; 153 -> 106; 154 -> 255; 155 -> 58; 156 -> 191; 157 -> 78; 158 -> 142; 159 -> 44
          160 -> 120; 161 -> 162; 162 -> 54; 163 -> 72; 164 -> 155; 165 -> 110; 166 -> 40; 167 -> 249
          168 -> 101; 169 -> 217; 170 -> 116; 171 -> 199; 172 -> 234; 173 -> 183; 174 -> 211; 175 -> 182
          176 -> 144; 177 -> 140; 178 -> 146; 179 -> 150; 180 -> 98; 181 -> 8; 182 -> 14; 183 -> 124
          184 -> 186; 185 -> 17; 186 -> 139; 187 -> 55; 188 -> 160; 189 -> 152; 190 -> 232; 191 -> 68
          192 -> 122; 193 -> 172; 194 -> 111; 195 -> 115; 196 -> 164; 197 -> 123; 198 -> 33; 199 -> 171
          200 -> 10; 201 -> 247; 202 -> 71; 203 -> 135; 204 -> 134; 205 -> 125; 206 -> 66; 207 -> 89
          208 -> 197; 209 -> 91; 210 -> 82; 211 -> 224; 212 -> 102; 213 -> 25; 214 -> 100; 215 -> 50
          216 -> 176; 217 -> 32; 218 -> 143; 219 -> 133; 220 -> 145; 221 -> 215; 222 -> 16; 223 -> 153
          224 -> 245; 225 -> 154; 226 -> 254; 227 -> 207; 228 -> 12; 229 -> 147; 230 -> 128; 231 -> 181
          232 -> 41; 233 -> 173; 234 -> 187; 235 -> 231; 236 -> 38; 237 -> 130; 238 -> 79; 239 -> 95
          240 -> 15; 241 -> 53; 242 -> 206; 243 -> 240; 244 -> 39; 245 -> 56; 246 -> 238; 247 -> 97
          248 -> 222; 249 -> 214; 250 -> 3; 251 -> 244; 252 -> 87; 253 -> 158; 254 -> 235
          else -> 49
        }
        val mixed = seed xor key
        var evenMask = (mixed and 0xff) - offset
        if (evenMask < 0) evenMask += 256
        var oddMask = ((mixed and 0xffff) ushr 8) - offset
        if (oddMask < 0) oddMask += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        companionDecryptedStrings[index] = String(chars).intern()
      }
      return companionDecryptedStrings[index]!!
    }
  }

  /**
   * Used for the ordinary trace messages of the service.
   */
  private val logger = Logger.getInstance(LuxHostService::class.java)
  /**
   * A separate logger category, built from a decoded prefix plus the class name; when it traces,
   * bindIfPossible and luxifyComponent log a Throwable to record the calling stack.
   */
  private val paranoidLogger = Logger.getInstance(decryptString(-263814986, -263803975, 118180056314605L.toInt()) + LuxHostService::class.java.name)

  /**
   * Set by postponeWelcomeFrameShowing and read by showWelcomeFrameIfPostponed; the shown code
   * never sets it back to false, so each later controller attach asks for the welcome frame again.
   */
  private var welcomeFramePostponed = false

  /**
   * Source of adapter ids. It starts at 0 and only grows, so an id is never reused within a
   * service instance.
   */
  private var componentCounter = 0

  /**
   * Property initializers and init blocks run top to bottom, so this block runs before adapters,
   * windowToAdapter and imageCache are set and must not touch them. The refresh uses
   * ModalityState.any() so it is not held back while a modal dialog is open.
   */
  init {
    if (AppMode.isRemoteDevHost()) {
      // Install the lux font layout service and refresh the editors afterwards
      FontLayoutService.setInstanceInternal(LuxFontLayoutService(FontLayoutService.getInstance()))
      val editorFactory = EditorFactory.getInstance()
      application.invokeLater({ editorFactory.refreshAllEditors() }, ModalityState.any())
    }
  }

  /**
   * Maps an adapter id to its adapter, filled by register; getAdapter, getMainWindow,
   * getCurrentModalWindow and the bind and refresh loops all read it.
   */
  private val adapters = hashMapOf<Int, LuxComponentAdapter>()
  /**
   * Maps a window to its adapter, filled together with adapters by register, so each window
   * carries one adapter at a time.
   */
  private val windowToAdapter = hashMapOf<Window, LuxComponentAdapter>()

  /**
   * The image cache for Lux windows on this host; when items are removed from it, the init block
   * below reacts.
   */
  val imageCache = LuxImageCache.Backend()

  /**
   * A weak set, so a window marked with doNotLuxifyWindow does not stay in memory after it is
   * gone.
   */
  private val ignoredWindows = ContainerUtil.createWeakSet<Window>()

  /**
   * Exposes the service's own lifetime; the subscriptions below end when it terminates.
   */
  val lifetime: Lifetime
    get() = serviceLifetime

  init {
    if (logger.isTraceEnabled) logger.trace(decryptString(-263814989, 263797343, 118180056314605L.toInt()))

    // Lux windows follow UI settings and look-and-feel changes
    ApplicationManager.getApplication().messageBus.subscribe(lifetime, UISettingsListener.TOPIC, UISettingsListener { updateUIForLuxComponents() })
    ApplicationManager.getApplication().messageBus.subscribe(lifetime, LafManagerListener.TOPIC, LafManagerListener { updateUIForLuxComponents() })

    // Removed cache items are processed in a coroutine on the EDT under any modality, so the work
    // also runs while a modal dialog is shown.
    imageCache.onItemsRemoved { items ->
      lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement(), block = RemoveCachedItemsBlock(items))
    }
  }

  /**
   * Only sets the flag; the welcome frame is shown later, when a controller connection is
   * attached.
   */
  fun postponeWelcomeFrameShowing() {
    val stringKey = 82346125422339L
    if (logger.isTraceEnabled) logger.trace(decryptString(-1282548400, -1282553136, stringKey.toInt()))
    welcomeFramePostponed = true
  }

  /**
   * Does nothing unless showing was postponed; WelcomeFrame.showIfNoProjectOpened shows the frame
   * only when no project is open.
   */
  fun showWelcomeFrameIfPostponed() {
    if (!welcomeFramePostponed) return
    val stringKey = 92204109377994L
    if (logger.isTraceEnabled) logger.trace(decryptString(-248544358, 248534150, stringKey.toInt()))
    WelcomeFrame.showIfNoProjectOpened()
  }

  /**
   * Accepts only controller connections; any other connection is logged as an error and changes
   * nothing. Adapters registered before this call were skipped by bindIfPossible, so they are all
   * bound here.
   */
  internal fun attachConnection(connection: LuxHostConnection) {
    val stringKey = 18522265248499L
    if (!connection.isControllerConnection) {
      logger.error(decryptString(-1928703835, -1928703988, stringKey.toInt()))
      return
    }

    showWelcomeFrameIfPostponed()

    if (logger.isTraceEnabled) logger.trace(decryptString(-1928703836, -1928708243, stringKey.toInt()) + connection)
    for (value in adapters.values) {
      bindIfPossible(value)
    }
  }

  /**
   * Refreshes the Swing UI of every live adapter window; with no controller connection it only
   * traces and returns.
   */
  private fun updateUIForLuxComponents() {
    val stringKey = 85508773399223L
    val connection = LuxHostConnection.getControllerInstance()
    if (connection == null) {
      if (logger.isTraceEnabled) logger.trace(decryptString(269514978, -269499432, stringKey.toInt()))
      return
    }

    if (logger.isTraceEnabled) logger.trace(decryptString(269515005, 269489241, stringKey.toInt()))

    // The refresh runs under the controller session's client id. It iterates over a copy of the
    // values, so adapters that are added or removed while component trees are updated cannot
    // disturb the iteration.
    ClientId.withExplicitClientId(connection.session.clientId) {
      val adapters = this.adapters.values.toList()
      for (adapter in adapters) {
        // An adapter whose lifetime has already ended is skipped, even if it has not yet left the
        // map.
        if (adapter.lifetime.isAlive) {
          IJSwingUtilities.updateComponentTreeUI(adapter.window)
        }
      }
    }
  }

  /**
   * Entries are added through addUnique under the caller's lifetime, keyed by the new id and by
   * the adapter's window. The returned id is the key that getAdapter accepts.
   */
  fun register(lifetime: Lifetime, adapter: LuxComponentAdapter): Int {
    val newId = componentCounter++
    adapters.addUnique(lifetime, newId, adapter)
    windowToAdapter.addUnique(lifetime, adapter.window, adapter)

    return newId
  }

  /**
   * IDE main frames and windows marked by doNotLuxifyWindow are never bound.
   */
  private fun shouldBindAdapter(adapter: LuxComponentAdapter): Boolean {
    return adapter.window !is IdeFrameImpl && !ignoredWindows.contains(adapter.window)
  }

  /**
   * Must be called before the window's adapter is bound, because the check happens only inside
   * bindIfPossible; adapters that are already bound are not unbound here.
   */
  fun doNotLuxifyWindow(window: Window) {
    val stringKey = 52928201670851L
    if (logger.isTraceEnabled) logger.trace(decryptString(1319694987, -1319676539, stringKey.toInt()) + window)
    ignoredWindows.add(window)
  }

  /**
   * Binds the adapter to the current controller connection. With no connection it only logs and
   * returns, and attachConnection retries every registered adapter later.
   */
  fun bindIfPossible(adapter: LuxComponentAdapter) {
    if (!shouldBindAdapter(adapter)) return

    val stringKey = 37592024964251L
    val connection = LuxHostConnection.getControllerInstance()
    if (connection == null) {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-1823772957, -1823780881, stringKey.toInt()) + adapter +
                     decryptString(-1823772958, -1823795185, stringKey.toInt()))
      }
      if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
      return
    }

    adapter.bindTo(connection)
  }

  /**
   * A null window or an unregistered window gives null.
   */
  fun getAdapterByWindow(window: Window?): LuxComponentAdapter? = windowToAdapter[window]

  /**
   * The branch order matters. IdeFrame is checked before Frame, and any other Frame becomes a
   * non-Lux reference even if it has an adapter, so the adapter is used only for non-Frame
   * windows; a registered LuxHostPanelDialog, for example, yields LxLuxWindowRef with its luxId.
   */
  fun wrapWindowToLxRef(window: Window?): LxWindowRef? {
    val adapter = windowToAdapter[window]
    return when {
      window == null -> null
      window is IdeFrame -> LxIdeFrameRef()
      window is Frame -> LxNonLuxWindowRef()
      adapter != null -> LxLuxWindowRef(adapter.luxId)
      else -> LxNonLuxWindowRef()
    }
  }

  fun getAdapter(id: Int): LuxComponentAdapter? {
    return adapters[id]
  }

  /**
   * Returns the frame adapter whose window is an IdeFrameImpl. The search runs in HashMap order,
   * so if several match, which one is found is not fixed.
   */
  fun getMainWindow(): LuxFrameAdapter? {
    return adapters
      .values
      .filterIsInstance<LuxFrameAdapter>()
      .find { it.window is IdeFrameImpl }
  }

  /**
   * Returns the first modal dialog adapter in HashMap order, which need not be the topmost modal
   * dialog.
   */
  fun getCurrentModalWindow(): LuxDialogAdapter? {
    return adapters
      .values
      .filterIsInstance<LuxDialogAdapter>()
      .firstOrNull { it.isModal }
  }

  /**
   * Moves the component into a new host window that is tied to the given lifetime and returns that
   * window's adapter. A parented component leaves a placeholder in its parent until the lifetime
   * ends. An already dead lifetime is logged as an error, but the method still carries on.
   */
  fun luxifyComponent(lifetime: Lifetime,
                      component: Component,
                      fosterParent: Component? = null,
                      explicitOwner: Window? = null,
                      trackVisibility: Boolean = false,
                      useDialogHost: Boolean = true,
                      layoutSource: LuxLayoutSource = LuxLayoutSource.Frontend): LuxPanelAdapter {
    val stringKey = 122969130997589L
    if (lifetime.isNotAlive) {
      logger.error(decryptString(-77650663, -77631475, stringKey.toInt()))
    }

    if (logger.isTraceEnabled) logger.trace(decryptString(-77650664, -77639556, stringKey.toInt()) + component)

    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    // The parent is captured before substitution, because substituteComponent removes the
    // component from it.
    val owner: Container? = component.parent

    // The component is replaced by a placeholder only while it has a parent
    val componentAdapter: Component? = if (owner != null) substituteComponent(lifetime, component) else null

    MnemonicHelper.init(component)

    // This is the window of the old parent, so it must be read from owner and not from the
    // component, which has just been moved to the placeholder.
    val realParent = if (owner != null) SwingUtilities.windowForComponent(owner) else null

    // Luxifying a component that already sits inside a Lux host window is reported through the
    // logger's assertion.
    logger.assertTrue(realParent !is LuxWindowWithAdapter, decryptString(-77650665, 77650712, stringKey.toInt()))

    // Without an explicit or real owner the topmost modal dialog is used
    val logicalParent = explicitOwner ?: realParent ?: LaterInvocator.getCurrentModalEntities().filterIsInstance<Dialog>().lastOrNull()
    // A dialog host needs a Frame or a Dialog as parent, so a logical parent that is some other
    // kind of Window falls back to the visible IDE frame; the plain-window host takes any Window.
    val hostWindow: Window = if (useDialogHost) {
      LuxHostPanelDialog(lifetime, logicalParent as? Frame ?: logicalParent as? Dialog ?: fallbackParentWindow(), component, owner, layoutSource)
    }
    else {
      LuxHostPanelWindow(lifetime, logicalParent ?: fallbackParentWindow(), component, owner, layoutSource)
    }
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-77650667, -77647523, stringKey.toInt()) + hostWindow +
                   decryptString(-77650668, 77639075, stringKey.toInt()) + explicitOwner +
                   decryptString(-77650669, 77645856, stringKey.toInt()) + hostWindow.parent)
    }

    // Both host window classes are cast to LuxWindowWithAdapter here and on return, so the new
    // window's adapter is bound at once when a controller is connected.
    bindIfPossible((hostWindow as LuxWindowWithAdapter).adapter)

    // The foster parent defaults to the old owner when none is given, and it is cleared again when
    // the lifetime ends.
    UIUtil.setFosterParent(hostWindow, fosterParent ?: owner)

    // On termination the host window is disposed. A component that never had a parent is detached
    // from the host only if it still sits inside it; a parented one is put back by the closing
    // action of substituteComponent.
    lifetime.onTerminationIfAlive {
      val cleanupKey = 135472771655586L
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(913200593, 913192105, cleanupKey.toInt()) + hostWindow +
                     decryptString(913200594, -913196261, cleanupKey.toInt()) + component)
      }
      UIUtil.setFosterParent(hostWindow, null)
      hostWindow.dispose()

      if (owner == null && SwingUtilities.isDescendingFrom(component, hostWindow)) {
        component.parent.remove(component)
      }
    }

    // Visibility can be tracked only when a placeholder exists, so with no original parent the
    // flag has no effect. The host content pane then shows or hides as the placeholder does.
    if (trackVisibility) {
      if (componentAdapter != null) {
        componentAdapter.showingProperty().advise(lifetime) {
          val visibilityKey = 41223373846121L
          if (logger.isTraceEnabled) {
            val negation = if (!it) decryptString(277726232, 277728625, visibilityKey.toInt()) else ""
            logger.trace(decryptString(277726239, 277715912, visibilityKey.toInt()) + component +
                         decryptString(277726238, -277716848, visibilityKey.toInt()) + negation +
                         decryptString(277726237, -277712307, visibilityKey.toInt()))
          }
          (hostWindow as RootPaneContainer).contentPane.isVisible = it
        }
      }
    }

    return (hostWindow as LuxWindowWithAdapter).adapter
  }

  /**
   * Returns whichever frame the window manager finds visible; it serves as parent when no suitable
   * owner is found.
   */
  private fun fallbackParentWindow(): JFrame = WindowManagerEx.getInstanceEx().findVisibleFrame()

  /**
   * The opening action runs at once when the lifetime is alive and swaps the component for the
   * placeholder, marking both with a client property. The closing action runs under the local
   * client id, takes the component out of the host, and puts it back only if the placeholder is
   * still in the original parent.
   */
  private fun substituteComponent(lifetime: Lifetime, component: Component): Component {
    val substituteComponent: JComponent = generatePlaceholder(component)
    val realParent = component.parent
    lifetime.bracketIfAlive({
                              val openKey = 29356999571637L
                              if (logger.isTraceEnabled)
                                logger.trace(decryptString(898091712, 898104130, openKey.toInt()) + component)
                              (component as? JComponent)?.putClientProperty(decryptString(898091743, 898080052, openKey.toInt()), true)
                              substituteComponent.putClientProperty(decryptString(898091742, 898074570, openKey.toInt()), true)
                              realParent.remove(component)
                              realParent.add(substituteComponent)
                            }, {
                              ClientId.withExplicitClientId(ClientId.localId) {
                                val closeKey = 131398863298048L
                                if (logger.isTraceEnabled)
                                  logger.trace(decryptString(-1366152088, 1366139218, closeKey.toInt()) + component)
                                component.parent?.remove(component)
                                // If the placeholder has been moved out of realParent in the
                                // meantime, the component is not put back and stays detached.
                                if (substituteComponent.parent == realParent) {
                                  realParent.remove(substituteComponent)
                                  // The component is put back with a plain add, so where it lands
                                  // among its siblings depends on realParent's layout.
                                  realParent.add(component)
                                }

                                (component as? JComponent)?.putClientProperty(decryptString(-1366152085, -1366138497, closeKey.toInt()), null)
                                substituteComponent.putClientProperty(decryptString(-1366152085, -1366138497, closeKey.toInt()), null)
                              }
                            })
    return substituteComponent
  }

  /**
   * Builds a panel with a centered label whose text comes from the bundle. Copying the bounds and
   * background keeps the gap in the old parent looking the same size until the layout runs again.
   */
  private fun generatePlaceholder(component: Component): JComponent {
    val stringKey = 82756641117713L
    val label = JBLabel(SplitBackendBundle.message(decryptString(1211262038, 1211249197, stringKey.toInt())))
    label.horizontalAlignment = SwingConstants.CENTER
    val placeholder = JBUI.Panels.simplePanel(label)

    placeholder.bounds = component.bounds
    placeholder.background = component.background

    return placeholder
  }

}
