// Stand-in for the platform's RdFileId: a file as a client names it, by the id the backend gave it.
package com.jetbrains.rd.ide.model

data class RdFileId(val id: Int)
