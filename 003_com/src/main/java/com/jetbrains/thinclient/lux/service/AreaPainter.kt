/*
 * Collects the screen regions of Lux panels and BE controls into two Area shapes and fills them as
 * translucent overlays on a Graphics2D. Callers pass components one at a time to handleComponent,
 * each with its ancestor chain, and then call paint once. The three shape fields hold state
 * between those calls, so paint must come last. Nesting rules keep only the outermost control of
 * each kind and cut BE regions out of enclosing Lux regions, and the other way round. Lists, trees
 * and tables are examined through their cell renderers. Colors and the precise-highlighting switch
 * come from registry keys produced by the companion's decodeString.
 */
package com.jetbrains.thinclient.lux.service

import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.ui.JBColor
import com.intellij.util.containers.JBIterable
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.views.utils.BeControlsAccessibleJPanel
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.Color
import java.awt.Component
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Area
import java.awt.geom.GeneralPath
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.SwingUtilities

/**
 * All bounds are converted into drawComponent's coordinate space, and the accumulated shapes are
 * filled on g.
 */
internal class AreaPainter(
  val drawComponent: Component,
  val g: Graphics2D,
) {

  /**
   * Holds BE regions in drawComponent coordinates; the regions of Lux panels nested inside them
   * are subtracted again.
   */
  private val beControlShape = Area()
  private val luxControlShape = Area()
  /**
   * Holds the rectangles of Lux panels nested in BE controls; paint strokes them as opaque
   * outlines.
   */
  private val beControlLine = GeneralPath()

  fun handleComponent(component: JComponent, parents: JBIterable<Component>) {
    // The first element of parents is skipped, and the nearest remaining Lux or BE entry decides
    // how this component is treated; it is null when there is none.
    val lastVisibleLuxOrBeParent: Component? = parents.skip(1).find { isLuxControl(it) || isBeControl(it) }
    val isBeControl = isBeControl(component)
    val isLuxControl = isLuxControl(component)
    val isLastVisibleLuxOrBeParentBeControl = isBeControl(lastVisibleLuxOrBeParent)
    val isLastVisibleLuxOrBeParentLuxControl = isLuxControl(lastVisibleLuxOrBeParent)

    // A control directly under a control of the same kind is already covered by that ancestor's
    // area.
    if (isBeControl && isLastVisibleLuxOrBeParentBeControl)
      return  // do not paint nested BE controls
    if (isLuxControl && isLastVisibleLuxOrBeParentLuxControl)
      return // do not paint nested lux controls

    // A BE control inside a Lux panel is added to the BE shape and removed from the Lux shape, so
    // the overlap shows only the BE color.
    if (isBeControl) {
        val bounds = visibleBounds(component, drawComponent)
        beControlShape.add(Area(bounds))
        // BE beats Lux:
        if (isLastVisibleLuxOrBeParentLuxControl) {
          luxControlShape.subtract(Area(bounds))
        }
      }
    else if (isLuxControl) {
      val bounds = visibleBounds(component, drawComponent)
      luxControlShape.add(Area(bounds))
      if (isLastVisibleLuxOrBeParentBeControl) {
        beControlLine.append(bounds, false)
        beControlShape.subtract(Area(bounds))
      }
    }
    else if (isLastVisibleLuxOrBeParentLuxControl) {
      val bounds = visibleBounds(component, drawComponent)

      luxControlShape.subtract(Area(bounds))
      beControlShape.subtract(Area(bounds))
    }
    else if (!isLastVisibleLuxOrBeParentBeControl) {
      handleRenderersIfNeeded(component)
    }

  }

  /**
   * Each row or cell renderer is produced as if painted, then placed at its cell bounds so that
   * handleRenderer can map child positions. When precise highlighting is off, only the first tree
   * row, the first table row (all its columns) or the first list element is examined.
   */
  fun handleRenderersIfNeeded(component: JComponent) {
    // The flag is read once per call from a registry key produced by decodeString.
    val preciseHighlighting = Registry.get(
      decodeString(1984006590 - (-10229).toChar().code, -1984006590 - -(-27513).toChar().code, 105151373307631L.toInt())
    ).asBoolean()

    // NodeRenderer/ListRenders/TableRenderers are "mixed" with actual JTree/JTable/etc
    // In case of non-precise painting we should find Lux/BE description by traversing renderers
    if (component is JTree) {
      for (row in 0 until component.rowCount) {
        val path = component.getPathForRow(row)
        val nodeValue = path.lastPathComponent
        val rendererComponent = component.cellRenderer.getTreeCellRendererComponent(
          component,
          nodeValue,
          false,
          false,
          true,
          row,
          false
        )
        // handleRenderer adds the renderer's x and y to its crops, so the renderer must sit at the
        // row's bounds first.
        rendererComponent.bounds = component.getRowBounds(row)
        handleRenderer(component, rendererComponent, nodeValue, preciseHighlighting)

        if (!preciseHighlighting) {
          break
        }
      }
    }
    else if (component is JTable) {
      for (row in 0 until component.rowCount) {
        for (col in 0 until component.columnCount) {
          val value = component.getValueAt(row, col)
          val rendererComponent = component.getCellRenderer(row, col)
            .getTableCellRendererComponent(component, value, false, false, row, col)
          rendererComponent.setBounds(component.getCellRect(row, col, false))
          handleRenderer(component, rendererComponent, value, preciseHighlighting)
        }

        if (!preciseHighlighting) {
          break
        }
      }
    }
    else if (component is JList<*>) {
      // The unchecked cast lets the renderer be called with values of any type.
      val list = component as JList<Any>
      for (i in 0 until list.model.size) {
        val value: Any? = list.model.getElementAt(i)
        val rendererComponent =
          list.cellRenderer.getListCellRendererComponent(list, value, i, false, false)
        rendererComponent.bounds = list.getCellBounds(i, i)
        handleRenderer(component, rendererComponent, value, preciseHighlighting)
        if (!preciseHighlighting) {
          break
        }
      }
    }
  }

  fun handleRenderer(
    component: JComponent,
    rendererComponent: Component,
    nodeValue: Any?,
    preciseHighlighting: Boolean,
  ) {
    // A lazy pre-order walk over the renderer's tree that keeps only visible Lux or BE components.
    val visibleControls = UIUtil.uiTraverser(rendererComponent)
      .preOrderDfsTraversal()
      .filter { it.isVisible }.filter { isLuxControl(it) || isBeControl(it) }

    // When the row value is itself a BeControl, the else branch runs instead and marks the whole
    // component as BE.
    if (preciseHighlighting && !isBeControlData(nodeValue)) { // precise highlighting: mark the BE/Lux controls found inside the painted renderer
      // Laying out the renderer gives its children real bounds before they are converted.
      UIUtil.layoutRecursively(rendererComponent)

      val visibleTreeBounds = component.visibleRect
      val visibleNodeBounds =
        rendererComponent.bounds.intersection(visibleTreeBounds)

      // the renderer lies outside the visible area
      if (visibleNodeBounds.isEmpty) return

      for (luxOrBeControl in visibleControls) {
        val shapeTarget = when {
          isBeControl(luxOrBeControl) -> beControlShape
          isLuxControl(luxOrBeControl) -> luxControlShape
          else -> continue
        }
        // The control's rectangle is mapped into renderer coordinates and clipped to the
        // renderer's size. For example, a converted (70,4,30,10) intersected with (0,0,80,16)
        // gives (70,4,10,10).
        var crop = SwingUtilities.convertRectangle(
          luxOrBeControl,
          luxOrBeControl.bounds,
          rendererComponent
        ).intersection(
          Rectangle(
            0,
            0,
            rendererComponent.width,
            rendererComponent.height
          )
        )
        if (crop.isEmpty) continue

        // Offsetting by the renderer's position, which is the cell's bounds, turns renderer
        // coordinates into coordinates of the list, tree or table.
        crop.x += rendererComponent.x
        crop.y += rendererComponent.y

        crop = SwingUtilities.convertRectangle(component, crop, drawComponent)
        shapeTarget.add(Area(crop))
      }
    }
    else { // default: mark the whole visible component by the first BE/Lux control of the renderer
      // The whole visible rectangle of the list, tree or table is marked, not single cells.
      val bounds = visibleBounds(component, drawComponent)
      // Only the first visible control in pre-order picks the color, unless the value is a
      // BeControl, which forces BE.
      val firstControl = visibleControls.first()
      if (isBeControl(firstControl) || isBeControlData(nodeValue)) {
        beControlShape.add(Area(bounds))
      }
      else if (isLuxControl(firstControl)) {
        luxControlShape.add(Area(bounds))
      }
    }
  }


  /**
   * Uses visibleRect, so the parts of a component scrolled out of view are not marked.
   */
  private fun visibleBounds(component: JComponent, drawComponent: Component): Rectangle {
    return SwingUtilities.convertRectangle(component, component.visibleRect, drawComponent)
  }

  /**
   * Lux is filled first, so the BE fill is drawn over any overlap, and the outline is drawn on top
   * of both.
   */
  fun paint() {
    // Each color combines a color registry value with a separate alpha registry value through
    // getColor.
    val luxColor = getColor(
      Registry.get(decodeString(-760992420 - -(-1583).toChar().code, -760861350 + -(-15881).toChar().code, 91202869622908L.toInt())),
      Registry.get(decodeString(-760992420 - -(-1582).toChar().code, 760861350 + (-12897).toChar().code, 91202869622908L.toInt()))
    )

    val beColor = getColor(
      Registry.get(decodeString(-760992420 - -(-1581).toChar().code, -760861350 + -(-17760).toChar().code, 91202869622908L.toInt())),
      Registry.get(decodeString(-760992420 - -(-1588).toChar().code, 760992420 - (-4626).toChar().code, 91202869622908L.toInt()))
    )

    if (!luxControlShape.isEmpty) {
      g.color = luxColor
      g.fill(luxControlShape)
    }

    if (!beControlShape.isEmpty) {
      g.color = beColor
      g.fill(beControlShape)
    }

    // outline of Lux controls nested in BE controls, drawn opaque
    g.color = UIUtil.toAlpha(beColor, 255)
    g.draw(beControlLine)
  }

  /**
   * A component counts as BE if a client property under a decoded key is non-null or if it is a
   * BeControlsAccessibleJPanel.
   */
  private fun isBeControl(component: Component?): Boolean {
    return component is JComponent && component.getClientProperty(
      decodeString(-659806380 - 19738, -659806380 - 18652, 116401543808367L.toInt())
    ) != null
            || component is BeControlsAccessibleJPanel
  }

  private fun isLuxControl(component: Component?): Boolean {
    return component is LuxFrontendPanel
  }

  private fun isBeControlData(data: Any?): Boolean {
    return data is BeControl
  }

  /**
   * Falls back to JBColor.MAGENTA when the registry value cannot be read as a color; the alpha
   * comes from an integer registry value.
   */
  private fun getColor(color: RegistryValue, alpha: RegistryValue): Color {
     val baseColor = color.asColor(JBColor.MAGENTA)
    return UIUtil.toAlpha(baseColor, alpha.asInteger())
  }

  companion object {
    // encrypted string table, unpacked from two blobs of length-prefixed chunks
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(15).also {
      // The second blob starts at the index returned by the first, so the table entries stay
      // contiguous.
      val count = unpackChunks("", 13, 50, it, 0)
      unpackChunks("", 17, 9, it, count)
    }
    /**
     * A lazily filled cache that shares its index with encryptedStrings, so each entry is decoded
     * once.
     */
    private val decodedStrings = arrayOfNulls<String>(15)

    /**
     * The first chunk has the given fixed length, and each later chunk is preceded by one char
     * holding its length. Every chunk becomes one interned table entry at the next index, and the
     * returned index is the next free slot.
     */
    private fun unpackChunks(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // The mask cycles through seven values by position and is XORed with the per-blob key
          // before it is applied.
          val mask = when (j % 7) {
            0 -> 126
            1 -> 59
            2 -> 90
            3 -> 127
            4 -> 14
            5 -> 87
            else -> 77
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        // Unpacking stops once the offset reaches the end, so no length prefix is read past it.
        if (offset >= packed.length) return count
        // each following chunk is prefixed by its length
        length = packed[offset].code
        offset++
      }
    }

    private fun decodeString(selector: Int, keyBits: Int, salt: Int): String {
      // Selector, salt and a constant are XORed and masked to 16 bits to give the table index.
      val index = (selector xor salt xor 0x5f58) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first char selects a shift that is taken from both key bytes.
      val shift = substitutionFor(chars[0].code and 0xff)
      val combined = keyBits xor salt
      // Negative results wrap into byte range; for example, a low byte of 10 with a shift of 30
      // gives -20 + 256 = 236.
      var evenKey = (combined and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((combined and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys. After each char, its key is rotated right by 3
      // bits within a byte and XORed with the decoded char, so each output depends on the earlier
      // chars of the same parity.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }

    /**
     * Maps a byte value to another byte value; inputs not listed, such as 255, give 28.
     */
    private fun substitutionFor(value: Int): Int = when (value) {
      0 -> 131; 1 -> 23; 2 -> 196; 3 -> 94; 4 -> 202; 5 -> 7; 6 -> 125; 7 -> 215
      8 -> 17; 9 -> 69; 10 -> 91; 11 -> 218; 12 -> 71; 13 -> 244; 14 -> 198; 15 -> 217
      16 -> 53; 17 -> 39; 18 -> 43; 19 -> 85; 20 -> 201; 21 -> 157; 22 -> 149; 23 -> 33
      24 -> 127; 25 -> 169; 26 -> 237; 27 -> 72; 28 -> 185; 29 -> 136; 30 -> 168; 31 -> 111
      32 -> 124; 33 -> 240; 34 -> 97; 35 -> 160; 36 -> 15; 37 -> 192; 38 -> 214; 39 -> 70
      40 -> 89; 41 -> 138; 42 -> 122; 43 -> 230; 44 -> 98; 45 -> 219; 46 -> 76; 47 -> 59
      48 -> 81; 49 -> 67; 50 -> 180; 51 -> 139; 52 -> 242; 53 -> 46; 54 -> 112; 55 -> 175
      56 -> 184; 57 -> 172; 58 -> 177; 59 -> 135; 60 -> 171; 61 -> 44; 62 -> 92; 63 -> 40
      64 -> 156; 65 -> 27; 66 -> 31; 67 -> 144; 68 -> 116; 69 -> 60; 70 -> 83; 71 -> 18
      72 -> 123; 73 -> 143; 74 -> 113; 75 -> 105; 76 -> 248; 77 -> 206; 78 -> 222; 79 -> 155
      80 -> 227; 81 -> 19; 82 -> 170; 83 -> 64; 84 -> 209; 85 -> 78; 86 -> 79; 87 -> 150
      88 -> 220; 89 -> 145; 90 -> 146; 91 -> 225; 92 -> 211; 93 -> 200; 94 -> 239; 95 -> 103
      96 -> 188; 97 -> 132; 98 -> 247; 99 -> 101; 100 -> 37; 101 -> 16; 102 -> 194; 103 -> 2
      104 -> 41; 105 -> 236; 106 -> 68; 107 -> 61; 108 -> 5; 109 -> 158; 110 -> 77; 111 -> 34
      112 -> 191; 113 -> 73; 114 -> 42; 115 -> 126; 116 -> 66; 117 -> 115; 118 -> 159; 119 -> 245
      120 -> 58; 121 -> 10; 122 -> 95; 123 -> 110; 124 -> 147; 125 -> 140; 126 -> 199; 127 -> 88
      128 -> 216; 129 -> 99; 130 -> 249; 131 -> 0; 132 -> 52; 133 -> 62; 134 -> 55; 135 -> 238
      136 -> 224; 137 -> 142; 138 -> 182; 139 -> 153; 140 -> 93; 141 -> 4; 142 -> 9; 143 -> 96
      144 -> 38; 145 -> 75; 146 -> 189; 147 -> 56; 148 -> 166; 149 -> 133; 150 -> 13; 151 -> 254
      152 -> 47; 153 -> 190; 154 -> 1; 155 -> 54; 156 -> 213; 157 -> 176; 158 -> 212; 159 -> 165
      160 -> 163; 161 -> 108; 162 -> 246; 163 -> 35; 164 -> 80; 165 -> 181; 166 -> 50; 167 -> 203
      168 -> 3; 169 -> 6; 170 -> 45; 171 -> 8; 172 -> 49; 173 -> 57; 174 -> 208; 175 -> 226
      176 -> 178; 177 -> 148; 178 -> 229; 179 -> 100; 180 -> 117; 181 -> 26; 182 -> 87; 183 -> 187
      184 -> 233; 185 -> 228; 186 -> 205; 187 -> 207; 188 -> 250; 189 -> 183; 190 -> 104; 191 -> 241
      192 -> 186; 193 -> 204; 194 -> 74; 195 -> 12; 196 -> 235; 197 -> 223; 198 -> 195; 199 -> 128
      200 -> 119; 201 -> 151; 202 -> 167; 203 -> 29; 204 -> 134; 205 -> 221; 206 -> 36; 207 -> 234
      208 -> 137; 209 -> 114; 210 -> 232; 211 -> 197; 212 -> 51; 213 -> 90; 214 -> 129; 215 -> 106
      216 -> 164; 217 -> 86; 218 -> 20; 219 -> 161; 220 -> 121; 221 -> 30; 222 -> 118; 223 -> 243
      224 -> 152; 225 -> 14; 226 -> 174; 227 -> 231; 228 -> 141; 229 -> 162; 230 -> 251; 231 -> 48
      232 -> 210; 233 -> 109; 234 -> 22; 235 -> 253; 236 -> 193; 237 -> 252; 238 -> 154; 239 -> 21
      240 -> 107; 241 -> 24; 242 -> 82; 243 -> 102; 244 -> 173; 245 -> 255; 246 -> 130; 247 -> 120
      248 -> 63; 249 -> 65; 250 -> 179; 251 -> 11; 252 -> 25; 253 -> 84; 254 -> 32
      else -> 28
    }
  }
}
