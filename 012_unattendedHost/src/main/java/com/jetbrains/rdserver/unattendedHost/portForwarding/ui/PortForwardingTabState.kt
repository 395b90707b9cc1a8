/*
 * Holds the reactive state of a port forwarding tab: three category lists of forwarded ports, one
 * combined list, the selected port, and flags for saving, remote mode, unsaved changes and input
 * errors. Callers add and remove ports through methods that pick the list matching each port's
 * runtime subtype. The init block subscribes to the three category lists, so any change to one of
 * them rebuilds allForwardedPorts in the order reverse, direct, exposed. removeForwardedPortAt
 * takes an index into that same combined order.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

data class PortForwardingTabState(
    var isSaving: Boolean = false,
    val hasPorts: Property<Boolean> = Property(false),
    val selectedPort: Property<ForwardedPortUiData?> = Property(null),
    val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val isRemote: Property<Boolean> = Property(false),
    val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
    var hasNoInputErrors: Property<Boolean> = Property(true)
){
    /**
     * The order of this list sets the order of allForwardedPorts and the index mapping in
     * removeForwardedPortAt, so both depend on it.
     */
    val allListsForForwardedPorts = listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

    init {
        for(list in allListsForForwardedPorts){
            // The subscription uses the eternal lifetime, so it lasts as long as this object, and
            // every add or remove in a category list rebuilds the combined list.
            list.advise(Lifetime.Eternal){
                updateAllForwardedPortsList()
            }
        }
    }

    /**
     * Walks the lists in combined order, keeping a running offset. For example, with 2 reverse and
     * 3 direct ports, index 3 skips the first list (offset becomes 2) and removes element 1 of the
     * direct list. An index past the total size returns null.
     */
    fun removeForwardedPortAt(index: Int): ForwardedPortUiData?{
        var offset = 0
        for(list in allListsForForwardedPorts){
            if(index < offset + list.size){
                return list.removeAt(index - offset)
            }
            offset += list.size
        }
        return null
    }
    /**
     * Routes the port by subtype, so a port of any other subtype throws IllegalStateException.
     */
    fun addForwardedPort(portData: ForwardedPortUiData){
       val list = findTargetForwardedPortsList(portData)
       list.add(portData)
    }

    /**
     * Each port is added on its own, so every element triggers a separate rebuild of
     * allForwardedPorts.
     */
    fun addForwardedPorts(portsData: List<ForwardedPortUiData>){
        portsData.forEach{ portData ->
            addForwardedPort(portData)
        }
    }

    /**
     * Uses the same subtype routing as addForwardedPort and removes the first equal element, if
     * there is one.
     */
    fun removeForwardedPort(portData: ForwardedPortUiData){
        val list = findTargetForwardedPortsList(portData)
       list.remove(portData)
    }

    private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData>{
        return when(portUiData){
            is ForwardedReversePortUiData -> reverseForwardPorts
            is ForwardedExposedPortUiData -> exposedPorts
            is ForwardedDirectPortUiData -> directForwardPorts
            else -> throw IllegalStateException(decryptString(-296709745, 296691511, 113864174666916L.toInt()) + portUiData::class.java.simpleName)
        }
    }

    /**
     * The rebuild clears the list and then refills it, so observers of allForwardedPorts see the
     * removals before the additions.
     */
    private fun updateAllForwardedPortsList(){
        allForwardedPorts.clear()
        allForwardedPorts.addAll(reverseForwardPorts)
        allForwardedPorts.addAll(directForwardPorts)
        allForwardedPorts.addAll(exposedPorts)
    }

    companion object {
        private val stringTable: Array<String> = kotlin.Array<String>(34) { "" }
        private val stringCache: kotlin.Array<String?> = arrayOfNulls<String>(34)
        private val cipherTable: IntArray = intArrayOf(
            50, 249, 235, 161, 27, 208, 1, 79, 248, 2, 128, 130, 120, 133, 144, 112, 142, 31, 75, 15,
            245, 188, 109, 250, 115, 168, 12, 203, 71, 190, 101, 65, 102, 170, 220, 126, 6, 147, 106, 87,
            19, 4, 173, 47, 26, 176, 85, 169, 177, 202, 118, 189, 237, 223, 33, 7, 149, 174, 51, 121,
            244, 122, 179, 207, 218, 206, 186, 231, 239, 178, 60, 18, 205, 211, 52, 57, 163, 55, 54,
            193, 23, 165, 28, 39, 252, 183, 140, 64, 196, 197, 110, 139, 125, 70, 156, 162, 210, 89, 96,
            240, 78, 119, 61, 117, 63, 22, 3, 201, 242, 184, 124, 219, 21, 151, 180, 155, 80, 255, 246,
            137, 37, 94, 10, 36, 145, 86, 241, 194, 97, 34, 187, 72, 29, 225, 42, 185, 25, 152, 191, 236,
            73, 160, 199, 215, 84, 111, 35, 157, 238, 247, 68, 38, 227, 214, 158, 234, 20, 17, 143, 135,
            251, 114, 41, 212, 40, 43, 131, 103, 195, 132, 192, 254, 216, 49, 53, 46, 146, 100, 148,
            138, 14, 153, 123, 98, 129, 5, 93, 95, 16, 217, 230, 30, 69, 209, 171, 159, 221, 113, 175,
            200, 13, 104, 74, 116, 48, 9, 8, 233, 226, 44, 76, 108, 204, 67, 45, 32, 24, 182, 253, 127,
            82, 90, 88, 229, 228, 58, 107, 198, 243, 181, 99, 154, 172, 62, 59, 81, 77, 83, 167, 92, 56,
            150, 164, 11, 224, 166, 232, 91, 134, 222, 0, 141, 213, 136, 105)

        // Decodes an entry of the string table and caches the result.
        private fun decryptString(id: Int, key: Int, salt: Int): String{
            // The slot is the low 16 bits of id, salt and a fixed mask XORed together, and it
            // indexes both stringTable and stringCache.
            val slot = (id xor salt xor 0xffff9526.toInt()) and 65535
            if(stringCache.get(slot) == null){
                val chars = stringTable.get(slot).toCharArray()
                // The shift comes from cipherTable, indexed by the low byte of the first
                // character, except that a low byte of 255 uses 66.
                val shift = if ((chars.get(0).code and 255) == 255) 66 else cipherTable.get(chars.get(0).code and 255)
                // The even-position key starts from the low byte of key XOR salt, minus the shift,
                // wrapped into 0..255.
                var evenKey = ((key xor salt) and 255) - shift
                if(evenKey < 0){
                    evenKey += 256
                }
                // The odd-position key uses the next byte of key XOR salt, with the same shift and
                // wrapping.
                var oddKey = (((key xor salt) and 65535).toUInt() shr 8).toInt() - shift
                if(oddKey < 0){
                    oddKey += 256
                }
                for(pos in 0 until 0 + chars.size){
                    val ch = chars.get(pos)
                    if(pos % 2 == 0){
                        chars[pos] = (ch.code xor evenKey).toChar()
                        // The key is mixed by combining a right shift of 3 with a left shift of 5,
                        // then XORed with the character just decoded and masked to 8 bits, so each
                        // character depends on the ones before it at the same parity.
                        evenKey = (evenKey.toUInt() shr 3).toInt() or (evenKey shl 5) xor chars.get(pos).code and 255
                    }
                    else{
                        chars[pos] = (ch.code xor oddKey).toChar()
                        oddKey = (oddKey.toUInt() shr 3).toInt() or (oddKey shl 5) xor chars.get(pos).code and 255
                    }
                }
                // The interned result is cached per slot, so later calls with the same slot skip
                // decoding.
                stringCache[slot] = String(chars).intern()
            }
            return stringCache[slot]!!
        }
    }
}
