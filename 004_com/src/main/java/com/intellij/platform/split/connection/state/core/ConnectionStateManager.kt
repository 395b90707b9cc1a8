/*
 * Keeps a connection's current state in a shared flow and lets a requested state in only after
 * checking it against a fixed transition table. requestState puts each request into an event flow,
 * and two coroutines launched from the constructor receive this manager. onEvent compares a
 * request with the latest accepted state and emits it if allowed, and onStateChanged hands a state
 * on to the subclass's setState. Both flows replay one value and buffer ten more, and the state
 * flow is seeded with NotConnected before either coroutine starts. Log and error texts come from
 * an encoded string table that the companion decodes when first needed.
 */
package com.intellij.platform.split.connection.state.core

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Tracks the state of a connection and checks the transitions between states.
 */
abstract class ConnectionStateManager(
    protected val scope: CoroutineScope
) {
    /**
     * Shared by every manager instance: the logger, the flow sizing constants, the starting state,
     * and the string table used to build log and exception messages.
     */
    companion object {
        // Message texts are stored encrypted and decoded on first use
        private val encryptedStrings: Array<String?> = decodeStringTable()
        /**
         * Per-index cache for decryptString, filled on first request; it has the same nine slots
         * as the encoded table, so an index is valid for both.
         */
        private val decryptedStrings = arrayOfNulls<String>(9)

        private val logger = Logger.getInstance(ConnectionStateManager.Companion::class.java)
        /**
         * With a replay of one, stateFlow.first() and any new collector get the most recent
         * accepted state at once, instead of waiting for the next emission.
         */
        private const val replayCount = 1
        /**
         * Extra buffer beyond the replayed value, so emit can run ahead of slow collectors by up
         * to ten values before it suspends.
         */
        private const val bufferCapacity = 10
        private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected

        /**
         * Builds the nine-entry table from two character blobs, each read as a run of chunks in
         * which a length character comes before that many encoded characters.
         */
        private fun decodeStringTable(): Array<String?> {
            val strings = arrayOfNulls<String>(9)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 14
            var offset = -1
            var base = 49
            var inSecondBlob = false
            while (true) {
                // Steps over the length character before reading a chunk; starting from -1 makes
                // the first chunk begin at index 0, using the preset length.
                offset++
                val chars = blob.substring(offset, offset + chunkLength).toCharArray()
                for (i in chars.indices) {
                    // The mask repeats every seven characters, and index 6 falls to the else
                    // branch, so positions 0 and 6 share a mask.
                    val mask = when (i % 7) {
                        0 -> 46
                        1 -> 79
                        2 -> 27
                        3 -> 40
                        4 -> 6
                        5 -> 18
                        else -> 46
                    }
                    // Each character is XORed with the blob's base combined with its position
                    // mask; the same XOR applied again gives back the input.
                    chars[i] = (chars[i].code xor (base xor mask)).toChar()
                }
                // Interning makes each decoded text share one instance with any equal string
                // literal.
                strings[count++] = String(chars).intern()
                offset += chunkLength
                if (offset < blobLength) {
                    // The character just after a chunk gives the next chunk's length as its code
                    // value; the loop ends the blob once the offset runs past its end.
                    chunkLength = blob[offset].code
                    continue
                }
                // The second blob is the last one, so finishing it ends decoding; finishing the
                // first resets offset, length and base for the second.
                if (inSecondBlob) {
                    break
                }
                blob = ""
                blobLength = blob.length
                chunkLength = '"'.code
                offset = -1
                base = 73
                inSecondBlob = true
            }
            return strings
        }

        /**
         * Works out a table index from key and salt, decodes that entry the first time it is asked
         * for, and returns the cached result after that; seed and salt together fix the starting
         * keys.
         */
        private fun decryptString(key: Int, seed: Int, salt: Int): String {
            // Masking to the low 16 bits keeps the index non-negative; only values 0 to 8 fit the
            // table.
            val index = (key xor salt xor 0xffff882b.toInt()) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The first encoded character's low byte picks a shift from a fixed 256-entry
                // table, and the shift is subtracted from both starting keys.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 212; 1 -> 95; 2 -> 119; 3 -> 148; 4 -> 4; 5 -> 26; 6 -> 222; 7 -> 134
                    8 -> 118; 9 -> 43; 10 -> 28; 11 -> 53; 12 -> 79; 13 -> 166; 14 -> 14; 15 -> 93
                    16 -> 253; 17 -> 190; 18 -> 37; 19 -> 121; 20 -> 94; 21 -> 199; 22 -> 161; 23 -> 157
                    24 -> 171; 25 -> 39; 26 -> 225; 27 -> 220; 28 -> 97; 29 -> 19; 30 -> 50; 31 -> 60
                    32 -> 126; 33 -> 48; 34 -> 246; 35 -> 187; 36 -> 68; 37 -> 218; 38 -> 143; 39 -> 27
                    40 -> 40; 41 -> 57; 42 -> 89; 43 -> 69; 44 -> 123; 45 -> 44; 46 -> 179; 47 -> 208
                    48 -> 52; 49 -> 73; 50 -> 200; 51 -> 109; 52 -> 229; 53 -> 6; 54 -> 189; 55 -> 206
                    56 -> 142; 57 -> 49; 58 -> 243; 59 -> 85; 60 -> 185; 61 -> 135; 62 -> 80; 63 -> 12
                    64 -> 191; 65 -> 149; 66 -> 108; 67 -> 125; 68 -> 90; 69 -> 2; 70 -> 13; 71 -> 75
                    72 -> 239; 73 -> 122; 74 -> 84; 75 -> 128; 76 -> 91; 77 -> 72; 78 -> 41; 79 -> 252
                    80 -> 228; 81 -> 15; 82 -> 180; 83 -> 29; 84 -> 232; 85 -> 55; 86 -> 146; 87 -> 110
                    88 -> 47; 89 -> 21; 90 -> 254; 91 -> 136; 92 -> 120; 93 -> 158; 94 -> 247; 95 -> 8
                    96 -> 214; 97 -> 235; 98 -> 183; 99 -> 81; 100 -> 62; 101 -> 17; 102 -> 219; 103 -> 124
                    104 -> 207; 105 -> 169; 106 -> 213; 107 -> 223; 108 -> 35; 109 -> 188; 110 -> 66; 111 -> 36
                    112 -> 65; 113 -> 88; 114 -> 173; 115 -> 104; 116 -> 22; 117 -> 132; 118 -> 117; 119 -> 46
                    120 -> 155; 121 -> 24; 122 -> 71; 123 -> 0; 124 -> 63; 125 -> 131; 126 -> 102; 127 -> 181
                    128 -> 164; 129 -> 170; 130 -> 250; 131 -> 11; 132 -> 175; 133 -> 113; 134 -> 76; 135 -> 255
                    136 -> 5; 137 -> 210; 138 -> 10; 139 -> 217; 140 -> 172; 141 -> 198; 142 -> 215; 143 -> 153
                    144 -> 64; 145 -> 231; 146 -> 103; 147 -> 195; 148 -> 237; 149 -> 144; 150 -> 226; 151 -> 92
                    152 -> 114; 153 -> 186; 154 -> 18; 155 -> 23; 156 -> 107; 157 -> 242; 158 -> 45; 159 -> 151
                    160 -> 224; 161 -> 141; 162 -> 137; 163 -> 244; 164 -> 78; 165 -> 152; 166 -> 192; 167 -> 16
                    168 -> 96; 169 -> 202; 170 -> 82; 171 -> 178; 172 -> 111; 173 -> 174; 174 -> 61; 175 -> 211
                    176 -> 204; 177 -> 160; 178 -> 240; 179 -> 201; 180 -> 67; 181 -> 203; 182 -> 106; 183 -> 138
                    184 -> 7; 185 -> 31; 186 -> 30; 187 -> 221; 188 -> 205; 189 -> 163; 190 -> 184; 191 -> 115
                    192 -> 129; 193 -> 234; 194 -> 20; 195 -> 140; 196 -> 25; 197 -> 116; 198 -> 99; 199 -> 9
                    200 -> 34; 201 -> 1; 202 -> 147; 203 -> 227; 204 -> 139; 205 -> 86; 206 -> 70; 207 -> 33
                    208 -> 236; 209 -> 165; 210 -> 233; 211 -> 100; 212 -> 38; 213 -> 133; 214 -> 241; 215 -> 58
                    216 -> 127; 217 -> 196; 218 -> 42; 219 -> 230; 220 -> 145; 221 -> 251; 222 -> 54; 223 -> 245
                    224 -> 193; 225 -> 101; 226 -> 51; 227 -> 216; 228 -> 56; 229 -> 130; 230 -> 249; 231 -> 59
                    232 -> 197; 233 -> 162; 234 -> 156; 235 -> 105; 236 -> 194; 237 -> 167; 238 -> 32; 239 -> 83
                    240 -> 176; 241 -> 87; 242 -> 3; 243 -> 168; 244 -> 248; 245 -> 77; 246 -> 112; 247 -> 98
                    248 -> 209; 249 -> 154; 250 -> 159; 251 -> 182; 252 -> 74; 253 -> 238; 254 -> 177
                    else -> 150
                }
                val mixed = seed xor salt
                // Even positions start from the low byte of seed xor salt and odd positions from
                // the next byte. For example, a low byte of 52 with shift 200 gives -148, which
                // wraps to 108.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        // After each XOR, the key is rotated right by three bits within eight and
                        // mixed with the character just decoded, so every output character depends
                        // on the earlier ones of the same parity.
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }

    /**
     * Holds only accepted states; the latest value is the current state that onEvent checks
     * against.
     */
    internal val stateFlow = MutableSharedFlow<ConnectionStateKind>(replayCount, bufferCapacity)
    /**
     * Carries raw requests from requestState; nothing is validated when a request is put in.
     */
    private val eventFlow = MutableSharedFlow<ConnectionStateKind>(replayCount, bufferCapacity)

    init {
        // On a fresh flow with a replay slot, tryEmit cannot fail, so a current state exists
        // before the watcher coroutines or any caller read it.
        stateFlow.tryEmit(initialState)

        // Move requested states into the state flow when the transition is allowed
        scope.launch(block = EventWatcher(this))

        // Pass each accepted state to the implementation
        scope.launch(block = StateWatcher(this))
    }

    /**
     * Exposes the event flow typed as a SharedFlow, so callers outside this class cannot emit
     * through this property.
     */
    internal val events: SharedFlow<ConnectionStateKind>
        get() = eventFlow

    /** Moves a requested state into the state flow when the transition is allowed. */
    internal suspend fun onEvent(newState: ConnectionStateKind) {
        // stateFlow.first() returns the replayed latest state without suspending. If
        // isValidTransition throws, nothing is emitted and the exception reaches the caller of
        // onEvent.
        if (isValidTransition(stateFlow.first(), newState)) {
            stateFlow.emit(newState)
        }
    }

    internal suspend fun onStateChanged(state: ConnectionStateKind) = setState(state)

    /**
     * Read-only wrapper, so outside collectors can watch accepted states but cannot emit into
     * them.
     */
    val sharedStateFlow: SharedFlow<ConnectionStateKind>
        get() = stateFlow.asSharedFlow()

    /**
     * Called with each state that was accepted by the transition check.
     */
    abstract suspend fun setState(state: ConnectionStateKind)

    /**
     * Disconnects with an exit code and an optional message.
     */
    abstract suspend fun disconnect(exitCode: Int, message: String?)

    /**
     * The name of this connection.
     */
    abstract fun getConnectionName(): String

    /**
     * Requests a change to the given state.
     */
    suspend fun requestState(state: ConnectionStateKind) {
        // The guard means the connection name is not fetched and no message is decoded or
        // concatenated unless debug logging is on.
        if (logger.isDebugEnabled) {
            logger.debug(getConnectionName() + decryptString(1569132760, 1569136213, 20077402953970L.toInt()) + state)
        }
        // Only queues the request; whether it becomes the state is decided later, so a successful
        // return does not mean the state changed.
        eventFlow.emit(state)
    }

    /**
     * Awaits the first connection state.
     */
    suspend fun awaitFirstState(): ConnectionStateKind {
        // Because the flow is seeded and replays one value, this returns the most recent accepted
        // state at once, not necessarily NotConnected.
        return stateFlow.first()
    }

    /**
     * Returns true to accept, false to drop a same-state request without a message, and throws for
     * forbidden targets; reportUnexpectedTransition logs an error but still accepts. For example,
     * Connected to Connecting logs an error and returns true, so Connecting is emitted.
     */
    private fun isValidTransition(from: ConnectionStateKind, to: ConnectionStateKind): Boolean {
        if (logger.isDebugEnabled) {
            logger.debug(
                getConnectionName() + decryptString(-739979291, -739974996, 66413819283404L.toInt()) + from +
                    decryptString(-739979292, 739997273, 66413819283404L.toInt()) + to
            )
        }

        // Any target of NotConnected throws. Leaving Terminated throws for every other target.
        // Repeating the current state returns false, except for NotConnected, which throws.
        return when (from) {
            is ConnectionStateKind.NotConnected -> when (to) {
                is ConnectionStateKind.NotConnected -> failNotConnected(from, to)
                is ConnectionStateKind.Connecting -> true
                is ConnectionStateKind.Connected -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Faulted -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Closed -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Declined -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Terminated -> reportUnexpectedTransition(from, to)
            }
            is ConnectionStateKind.Connecting -> when (to) {
                is ConnectionStateKind.NotConnected -> failNotConnected(from, to)
                is ConnectionStateKind.Connecting -> false
                is ConnectionStateKind.Connected -> true
                is ConnectionStateKind.Faulted -> true
                is ConnectionStateKind.Closed -> true
                is ConnectionStateKind.Declined -> true
                is ConnectionStateKind.Terminated -> true
            }
            is ConnectionStateKind.Connected -> when (to) {
                is ConnectionStateKind.NotConnected -> failNotConnected(from, to)
                is ConnectionStateKind.Connecting -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Connected -> false
                is ConnectionStateKind.Faulted -> true
                is ConnectionStateKind.Closed -> true
                is ConnectionStateKind.Declined -> true
                is ConnectionStateKind.Terminated -> true
            }
            is ConnectionStateKind.Faulted -> when (to) {
                is ConnectionStateKind.NotConnected -> failNotConnected(from, to)
                is ConnectionStateKind.Connecting -> true
                is ConnectionStateKind.Connected -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Faulted -> false
                is ConnectionStateKind.Closed -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Declined -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Terminated -> true
            }
            is ConnectionStateKind.Closed -> when (to) {
                is ConnectionStateKind.NotConnected -> failNotConnected(from, to)
                is ConnectionStateKind.Connecting -> true
                is ConnectionStateKind.Connected -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Faulted -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Closed -> false
                is ConnectionStateKind.Declined -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Terminated -> true
            }
            is ConnectionStateKind.Declined -> when (to) {
                is ConnectionStateKind.NotConnected -> failNotConnected(from, to)
                is ConnectionStateKind.Connecting -> true
                is ConnectionStateKind.Connected -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Faulted -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Closed -> reportUnexpectedTransition(from, to)
                is ConnectionStateKind.Declined -> false
                is ConnectionStateKind.Terminated -> true
            }
            is ConnectionStateKind.Terminated -> when (to) {
                is ConnectionStateKind.NotConnected -> failTerminated(from, to)
                is ConnectionStateKind.Connecting -> failTerminated(from, to)
                is ConnectionStateKind.Connected -> failTerminated(from, to)
                is ConnectionStateKind.Faulted -> failTerminated(from, to)
                is ConnectionStateKind.Closed -> failTerminated(from, to)
                is ConnectionStateKind.Declined -> failTerminated(from, to)
                is ConnectionStateKind.Terminated -> false
            }
        }
    }

    // A connection never goes back to NotConnected
    private fun failNotConnected(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing {
        // Throws IllegalStateException through error(), so onEvent never reaches its emit; the
        // message holds both states.
        error(
            decryptString(1949921529, 1949906926, 58851986962646L.toInt()) + currentState +
                decryptString(1949921528, 1949923949, 58851986962646L.toInt()) + newState
        )
    }

    // Logs a transition that should not happen but is still accepted
    private fun reportUnexpectedTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
        // Logged at error level while the request is still accepted, so the state flow can contain
        // transitions marked here as unexpected.
        logger.error(
            decryptString(-1680760337, 1680745420, 31311992334786L.toInt()) + currentState +
                decryptString(-1680760340, -1680757895, 31311992334786L.toInt()) + newState
        )
        // Returning true is what lets these transitions through; changing it to false would turn
        // them into silently dropped requests.
        return true
    }

    // Terminated only allows staying in Terminated
    private fun failTerminated(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind): Nothing {
        // As with failNotConnected, the exception ends the check before emit, so a Terminated
        // connection stays Terminated.
        error(
            decryptString(-738588736, -738589369, 34497915883500L.toInt()) + currentState +
                decryptString(-738588734, -738587305, 34497915883500L.toInt()) + newState
        )
    }
}
