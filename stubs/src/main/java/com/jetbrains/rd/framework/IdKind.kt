// Stand-in for the platform's IdKind: which side of a protocol hands out an id.
package com.jetbrains.rd.framework

enum class IdKind { Client, Server }
