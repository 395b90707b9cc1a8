// Stand-in for the platform's printToString: a readable text of any value for logs.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = when (this) {
  null -> "<null>"
  is Array<*> -> joinToString(prefix = "[", postfix = "]") { it.printToString() }
  is ByteArray -> "byte[$size]"
  else -> toString()
}
