// Stand-in for the platform's WriteLockInfo model: the code that held the write lock since the last report, each holder
// once and all in the order they held it.
package com.jetbrains.rd.ide.model

data class WriteLockInfo(val holders: List<String>, val sequence: List<String>)
