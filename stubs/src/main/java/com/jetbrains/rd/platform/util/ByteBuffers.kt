// Stand-in for the platform's buffer helpers: a copy of what is left in a buffer.
package com.jetbrains.rd.platform.util

import java.nio.ByteBuffer

/** Copies the remaining bytes of this buffer (its position moves to its limit). */
fun ByteBuffer.copyRemaining(): ByteArray = ByteArray(remaining()).also { get(it) }
